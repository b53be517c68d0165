/*
 * Keeps a local SQLite copy of nine record types (instructors, courses, course categories,
 * stories, examples, forums, products, product categories and orders) and converts rows to model
 * objects and back. Each type uses the same set of methods. A private reader builds an object from
 * the cursor's current row, and a private writer turns an object into ContentValues. Public
 * methods check, create, delete, list, fetch by id, update and search through these two. Readers
 * and writers both store objects in static per-type maps keyed by id, so fetched objects are
 * shared, and readers return the stored object unless asked to refresh. Course and example readers
 * attach related objects through nested lookups, and category readers build their child trees
 * recursively.
 */
package com.obronix.android.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obronix.android.info.Config;
import com.obronix.android.model.Course;
import com.obronix.android.model.CoursesCategory;
import com.obronix.android.model.Example;
import com.obronix.android.model.Forum;
import com.obronix.android.model.Instructor;
import com.obronix.android.model.Product;
import com.obronix.android.model.ProductsCategory;
import com.obronix.android.model.Story;
import com.obronix.android.model.apadana.Order;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * SQLiteOpenHelper opens the database file only on the first getReadableDatabase or
 * getWritableDatabase call, so creating an instance does no disk work, and the static caches below
 * are shared by every instance.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    /**
     * Log tag passed to every LogUtils call in this class: the class's fully qualified name.
     */
    private static final String TAG = DatabaseOpenHelper.class.getCanonicalName();

    // table names
    private static final String TABLE_INSTRUCTORS = "instructors";
    private static final String TABLE_COURSES = "courses";
    private static final String TABLE_COURSES_CATEGORIES = "courses_categories";
    private static final String TABLE_STORIES = "stories";
    private static final String TABLE_EXAMPLES = "examples";
    private static final String TABLE_FORUMS = "forums";

    /**
     * Product, product category and order tables share the one database file with the course-side
     * tables, so one version raise drops and rebuilds them all together.
     */
    private static final String TABLE_PRODUCTS = "products";
    private static final String TABLE_PRODUCTS_CATEGORIES = "products_categories";
    private static final String TABLE_ORDERS = "orders";

    // Create table statement
    private static final String STMT_CREATE_TABLE_INSTRUCTORS = "CREATE TABLE " + TABLE_INSTRUCTORS + " (" +
            "id DOUBLE, " +
            "username TEXT, " +
            "first_name TEXT, " +
            "last_name TEXT, " +
            "profile_image TEXT, " +
            "courses INTEGER, " +
            "students INTEGER)";

    /**
     * As in every table here, no column is a primary key or unique, so SQLite keeps its own hidden
     * rowid, and the same id can be stored in several rows. Flag columns such as is_liked hold 1
     * or 0.
     */
    private static final String STMT_CREATE_TABLE_COURSES = "CREATE TABLE " + TABLE_COURSES + " (" +
            "id DOUBLE, " +
            "instructor DOUBLE, " +
            "name TEXT, " +
            "short_description TEXT, " +
            "description TEXT, " +
            "categories TEXT, " +
            "image TEXT, " +
            "demo TEXT, " +
            "ratings TEXT, " +
            "badge TEXT, " +
            "content TEXT, " +
            "price INTEGER, " +
            "featured_price INTEGER, " +
            "rating DOUBLE, " +
            "reviewers INTEGER, " +
            "students INTEGER, " +
            "views INTEGER, " +
            "likes INTEGER, " +
            "time INTEGER, " +
            "lectures INTEGER, " +
            "length INTEGER, " +
            "is_liked INTEGER, " +
            "is_subscribed INTEGER)";

    /**
     * The declared type DOUBLE gives id, instructor, course, author and parent columns REAL
     * affinity; readers fetch them with getLong, which gives back whole-number ids exactly for
     * magnitudes up to 2^53.
     */
    private static final String STMT_CREATE_TABLE_COURSES_CATEGORIES = "CREATE TABLE " + TABLE_COURSES_CATEGORIES + " (" +
            "id DOUBLE, " +
            "slug TEXT, " +
            "name TEXT, " +
            "image TEXT, " +
            "parent DOUBLE)";

    /**
     * The reader fetches created_at and expires_at with getInt, so values stored here must fit in
     * a 32-bit int to read back unchanged.
     */
    private static final String STMT_CREATE_TABLE_STORIES = "CREATE TABLE " + TABLE_STORIES + " (" +
            "id DOUBLE, " +
            "course DOUBLE, " +
            "author DOUBLE, " +
            "author_name TEXT, " +
            "author_image TEXT, " +
            "type TEXT, " +
            "media TEXT, " +
            "link_type TEXT, " +
            "link_content TEXT, " +
            "is_seen INTEGER, " +
            "views INTEGER, " +
            "clicks INTEGER, " +
            "created_at INTEGER, " +
            "expires_at INTEGER)";

    /**
     * course and instructor hold ids of rows in other tables, with no foreign keys, so either may
     * name a row that is not stored; the example reader then passes null from its lookup.
     */
    private static final String STMT_CREATE_TABLE_EXAMPLES = "CREATE TABLE " + TABLE_EXAMPLES + " (" +
            "id DOUBLE, " +
            "course DOUBLE, " +
            "instructor DOUBLE, " +
            "name TEXT, " +
            "description TEXT, " +
            "image TEXT, " +
            "price INTEGER, " +
            "featured_price INTEGER, " +
            "attachment TEXT, " +
            "is_subscribed INTEGER)";

    /**
     * author_name and author_image are copied into each forum row, so the forum reader does no
     * lookup in the instructors table.
     */
    private static final String STMT_CREATE_TABLE_FORUMS = "CREATE TABLE " + TABLE_FORUMS + " (" +
            "id DOUBLE, " +
            "author DOUBLE, " +
            "author_name TEXT, " +
            "author_image TEXT, " +
            "subject TEXT, " +
            "question TEXT, " +
            "answers INTEGER, " +
            "views INTEGER, " +
            "votes_up INTEGER, " +
            "votes_down INTEGER, " +
            "created_at INTEGER)";

    /**
     * categories, tags, gallery and species are plain TEXT; this class stores and returns them as
     * given and parses none of them.
     */
    private static final String STMT_CREATE_TABLE_PRODUCTS = "CREATE TABLE " + TABLE_PRODUCTS + " (" +
            "id DOUBLE, " +
            "name TEXT, " +
            "content TEXT, " +
            "image TEXT, " +
            "categories TEXT, " +
            "tags TEXT, " +
            "gallery TEXT, " +
            "species TEXT, " +
            "unit_name TEXT, " +
            "rating DOUBLE, " +
            "price INTEGER, " +
            "featured_price INTEGER, " +
            "views INTEGER, " +
            "reviewers INTEGER, " +
            "in_stock INTEGER, " +
            "likes INTEGER, " +
            "sale INTEGER, " +
            "time INTEGER, " +
            "is_liked INTEGER)";

    /**
     * Same shape as the courses categories table; parent holds the id of another row here, and the
     * reader builds a category's children from rows whose parent equals its id.
     */
    private static final String STMT_CREATE_TABLE_PRODUCTS_CATEGORIES = "CREATE TABLE " + TABLE_PRODUCTS_CATEGORIES + " (" +
            "id DOUBLE, " +
            "slug TEXT, " +
            "name TEXT, " +
            "image TEXT, " +
            "parent DOUBLE)";

    /**
     * Amounts are stored as separate integer columns; this class neither adds them up nor checks
     * them against each other.
     */
    private static final String STMT_CREATE_TABLE_ORDERS = "CREATE TABLE " + TABLE_ORDERS + " (" +
            "id DOUBLE, " +
            "details TEXT, " +
            "description TEXT, " +
            "send_method TEXT, " +
            "address TEXT, " +
            "status TEXT, " +
            "price INTEGER, " +
            "discount INTEGER, " +
            "send_price INTEGER, " +
            "tax INTEGER, " +
            "created_at INTEGER)";


    // Drop table statement
    private static final String STMT_DROP_TABLE_INSTRUCTORS = "DROP TABLE IF EXISTS " + TABLE_INSTRUCTORS;
    /**
     * IF EXISTS lets onUpgrade run without error even when a table is missing from the old
     * database.
     */
    private static final String STMT_DROP_TABLE_COURSES = "DROP TABLE IF EXISTS " + TABLE_COURSES;
    private static final String STMT_DROP_TABLE_COURSES_CATEGORIES = "DROP TABLE IF EXISTS " + TABLE_COURSES_CATEGORIES;
    private static final String STMT_DROP_TABLE_STORIES = "DROP TABLE IF EXISTS " + TABLE_STORIES;
    private static final String STMT_DROP_TABLE_EXAMPLES = "DROP TABLE IF EXISTS " + TABLE_EXAMPLES;
    private static final String STMT_DROP_TABLE_FORUMS = "DROP TABLE IF EXISTS " + TABLE_FORUMS;
    private static final String STMT_DROP_TABLE_PRODUCTS = "DROP TABLE IF EXISTS " + TABLE_PRODUCTS;
    private static final String STMT_DROP_TABLE_PRODUCTS_CATEGORIES = "DROP TABLE IF EXISTS " + TABLE_PRODUCTS_CATEGORIES;
    private static final String STMT_DROP_TABLE_ORDERS = "DROP TABLE IF EXISTS " + TABLE_ORDERS;

    // cache
    private static HashMap<Long, Object> instructorCache = new HashMap<>();
    /**
     * The caches are static, so they outlive any one helper and are shared by every instance in
     * the process. Each map is keyed by row id and holds one model type. Entries are added by
     * every cursor reader that builds an object and by every set... method. Deletes, runQuery and
     * onUpgrade never remove them; a category's set... method drops its cached ancestors.
     */
    private static HashMap<Long, Object> courseCache = new HashMap<>();
    private static HashMap<Long, Object> coursesCategoryCache = new HashMap<>();
    private static HashMap<Long, Object> storyCache = new HashMap<>();
    private static HashMap<Long, Object> exampleCache = new HashMap<>();
    private static HashMap<Long, Object> forumCache = new HashMap<>();
    private static HashMap<Long, Object> productCache = new HashMap<>();
    private static HashMap<Long, Object> productsCategoryCache = new HashMap<>();
    /**
     * Every map holds Object values and each reader casts back to its own model, so a map must
     * only ever receive its own type.
     */
    private static HashMap<Long, Object> orderCache = new HashMap<>();

    // context
    private Context context;

    // constructor
    public DatabaseOpenHelper(Context context) {
        // Raising Config.DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on existing
        // installs, which drops every table. Edits to the CREATE statements reach existing
        // databases only through such a raise, because onCreate runs only when the database file
        // is new.
        super(context, Config.DATABASE_NAME, null, Config.DATABASE_VERSION);
        // Kept only so onUpgrade can reach the preferences store.
        this.context = context;
    }

    // escape double quotes of a filter value placed inside a double-quoted literal
    private static String quote(String value) {
        // Doubling each double quote keeps a filter value inside the double-quoted literal the
        // search builders wrap it in: a"b becomes a""b. A null value becomes the text null. Only
        // the value is escaped, so % and _ in a LIKE value still act as wildcards, and the filter
        // name goes into the SQL as written.
        return String.valueOf(value).replace("\"", "\"\"");
    }

    // close database
    public void closeDB() {
        // getReadableDatabase opens the file if it is not open yet, so this call may open the
        // database only to close it; any later method reopens it through getReadableDatabase or
        // getWritableDatabase.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    // create table
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when it finds no database file. The tables refer to no
        // other table, so the order of these statements does not matter.
        db.execSQL(STMT_CREATE_TABLE_INSTRUCTORS);
        db.execSQL(STMT_CREATE_TABLE_COURSES);
        db.execSQL(STMT_CREATE_TABLE_COURSES_CATEGORIES);
        db.execSQL(STMT_CREATE_TABLE_STORIES);
        db.execSQL(STMT_CREATE_TABLE_EXAMPLES);
        db.execSQL(STMT_CREATE_TABLE_FORUMS);
        db.execSQL(STMT_CREATE_TABLE_PRODUCTS);
        db.execSQL(STMT_CREATE_TABLE_PRODUCTS_CATEGORIES);
        db.execSQL(STMT_CREATE_TABLE_ORDERS);
    }

    // when the database version changes
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL(STMT_DROP_TABLE_INSTRUCTORS);
        // Every table is dropped whatever oldVersion and newVersion are; no rows are carried
        // across a version change.
        db.execSQL(STMT_DROP_TABLE_COURSES);
        db.execSQL(STMT_DROP_TABLE_COURSES_CATEGORIES);
        db.execSQL(STMT_DROP_TABLE_STORIES);
        db.execSQL(STMT_DROP_TABLE_EXAMPLES);
        db.execSQL(STMT_DROP_TABLE_FORUMS);
        db.execSQL(STMT_DROP_TABLE_PRODUCTS);
        db.execSQL(STMT_DROP_TABLE_PRODUCTS_CATEGORIES);
        db.execSQL(STMT_DROP_TABLE_ORDERS);

        // Reset data timestamp and create new tables
        PreferencesManager.putLong(context, "data_timestamp", 0L);
        // Reusing onCreate makes the rebuilt tables match a fresh install exactly; the
        // data_timestamp preference was zeroed just before, in the same step that emptied the
        // tables.
        onCreate(db);
    }

    // custom query
    public void runQuery(String query) {
        // Runs one statement on the writable database and discards any result, so it suits
        // statements that return no rows; reading rows goes through the search methods that take a
        // query string.
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query);
    }

    // get instructor from cursor
    private Instructor getInstructor(Cursor cursor, boolean refresh) {

        // A fresh object is made first just to hold the id; on a cache hit it is thrown away.
        Instructor item = new Instructor();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // With refresh false and a cached object for this id, that object is returned and the rest
        // of the row is not read. With refresh true the row is read in full and the new object
        // replaces the cached one, while callers holding the old object keep its old values.
        if (!refresh && instructorCache.get(item.id) != null)
            return (Instructor) instructorCache.get(item.id);

        item.username = cursor.getString(cursor.getColumnIndex("username"));
        item.first_name = cursor.getString(cursor.getColumnIndex("first_name"));
        item.last_name = cursor.getString(cursor.getColumnIndex("last_name"));
        item.profile_image = cursor.getString(cursor.getColumnIndex("profile_image"));
        item.courses = cursor.getInt(cursor.getColumnIndex("courses"));
        item.students = cursor.getInt(cursor.getColumnIndex("students"));

        // The object returned is the one held in the cache, so a caller changing its fields
        // changes what later reads of this id return.
        instructorCache.put(item.id, item);
        return item;

    }

    // set instructor content values
    private ContentValues setInstructor(Instructor item) {

        // Keys must match the column names in the instructors CREATE statement; a key with no
        // column makes the caller's write fail.
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("username", item.username);
        values.put("first_name", item.first_name);
        values.put("last_name", item.last_name);
        values.put("profile_image", item.profile_image);
        values.put("courses", item.courses);
        values.put("students", item.students);
        // The object enters the cache before the caller's insert or update runs and stays there
        // whatever that write returns.
        instructorCache.put(item.id, item);
        return values;

    }

    // check if an instructor exists in database or not
    public boolean checkInstructor(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // The id is a long, so it is spliced into the SQL as a plain number such as 42, which
        // SQLite compares numerically with the REAL id column.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_INSTRUCTORS + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkInstructor] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new instructor in database
    public long createInstructor(Instructor item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // insert returns SQLite's hidden rowid of the new row, or -1 on failure, not item.id; the
        // log line below shows item.id instead. An id already stored gets a second row.
        long id = db.insert(TABLE_INSTRUCTORS, null, setInstructor(item));

        LogUtils.d(2, TAG, "new instructor created. id = " + item.id);

        return id;

    }

    // delete instructor from database
    public void deleteInstructor(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as the string "42", and comparing it with the REAL id column turns it
        // into a number, so it matches a stored 42.0. Every row with that id is removed.
        db.delete(TABLE_INSTRUCTORS, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "instructor deleted. id = " + String.valueOf(id));

    }

    // delete all instructors from database
    public void deleteAllInstructors() {

        SQLiteDatabase db = this.getWritableDatabase();
        // A where clause of 1 is true for every row, so all rows are removed; the empty argument
        // array binds nothing.
        db.delete(TABLE_INSTRUCTORS, "1", new String[]{});

        LogUtils.d(2, TAG, "all instructors deleted.");

    }

    // get all instructors
    public ArrayList<Instructor> getAllInstructors() {

        ArrayList<Instructor> instructors = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_INSTRUCTORS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // The count check keeps the do-while from reading a cursor with no rows. When rows exist,
        // moveToFirst and then moveToNext visit each row exactly once.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Rows whose id is already cached come back as the objects read earlier, so the
                // list can mix old and freshly read objects.
                instructors.add(getInstructor(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all instructors fetched. count: " + instructors.size());
        return instructors;

    }

    // get an instructor from database
    public Instructor getInstructor(long id, boolean refresh) {

        Instructor item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_INSTRUCTORS + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            // If several rows share the id, only the first is used; if there is none, item stays
            // null and null is returned.
            if (c.moveToFirst()) {
                // The cache is consulted only after a row is found, so a deleted instructor
                // returns null here even while its object is still cached.
                item = getInstructor(c, refresh);
                LogUtils.d(2, TAG, "instructor fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update an instructor in the database
    public int updateInstructor(Instructor item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setInstructor caches item before the update runs, so the cache holds it even when no row
        // matches.
        ContentValues values = setInstructor(item);

        LogUtils.d(2, TAG, "instructor updated. id = " + String.valueOf(item.id));

        // Returns the number of rows changed: 0 when no row has this id, more than 1 when the id
        // is stored twice.
        return db.update(TABLE_INSTRUCTORS, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search instructors to find the items matching given query
    public ArrayList<Instructor> searchInstructors(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        // True requires every filter to match (AND); false accepts a row matching any filter
        // (OR).
        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_INSTRUCTORS;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_INSTRUCTORS + " WHERE";
            for (HashMap<String, String> item : filters) {
                // Each map needs a method key plus name and value, and method is compared exactly:
                // like, equal or not-equal. Example: {method=like, name=username, value=ad} adds
                // username LIKE "%ad%", which in SQLite ignores ASCII letter case.
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            // Cuts the aggregator appended after the last filter. That is 3 characters for AND and
            // 2 for OR. Example with matchAll true and two equal filters: ' WHERE a = "1" AND b =
            // "2" AND' becomes ' WHERE a = "1" AND b = "2" '. The cut assumes at least one filter
            // was appended, so filters must be null or non-empty.
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        // orderName must not be null; an empty one orders by id. Like a filter name, it goes into
        // the SQL as written, and the direction is appended by the next step.
        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        // LIMIT a, b skips a rows and returns the next b, so limitIndex 20 with limitCount 10
        // gives rows 21 to 30. A limitCount of 0 or less adds no LIMIT, and limitIndex is then
        // ignored.
        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        // Hands the built string to the raw-query overload, so both search forms share one reading
        // path and the same cache.
        return searchInstructors(selectQuery);

    }

    // search instructors to find the items matching given query
    public ArrayList<Instructor> searchInstructors(String query) {

        ArrayList<Instructor> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The query runs as given. Each row passes through the cached reader, so the query must
        // select the id column, and for ids not yet cached it must also select every column the
        // reader asks for. A query selecting only id returns cached objects for cached ids.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                items.add(getInstructor(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        // The full query text goes into the log, along with the count.
        LogUtils.d(2, TAG, "searched instructors. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get course from cursor
    private Course getCourse(Cursor cursor, boolean refresh) {

        Course item = new Course();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // A cache hit returns before the instructor lookup below, so a cached course keeps the
        // instructor object it was built with.
        if (!refresh && courseCache.get(item.id) != null)
            return (Course) courseCache.get(item.id);

        item.instructor = cursor.getLong(cursor.getColumnIndex("instructor"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.short_description = cursor.getString(cursor.getColumnIndex("short_description"));
        item.description = cursor.getString(cursor.getColumnIndex("description"));
        item.categories = cursor.getString(cursor.getColumnIndex("categories"));
        item.image = cursor.getString(cursor.getColumnIndex("image"));
        item.demo = cursor.getString(cursor.getColumnIndex("demo"));
        item.ratings = cursor.getString(cursor.getColumnIndex("ratings"));
        item.badge = cursor.getString(cursor.getColumnIndex("badge"));
        item.content = cursor.getString(cursor.getColumnIndex("content"));
        item.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
        item.price = cursor.getInt(cursor.getColumnIndex("price"));
        item.featured_price = cursor.getInt(cursor.getColumnIndex("featured_price"));
        item.reviewers = cursor.getInt(cursor.getColumnIndex("reviewers"));
        item.students = cursor.getInt(cursor.getColumnIndex("students"));
        item.views = cursor.getInt(cursor.getColumnIndex("views"));
        item.likes = cursor.getInt(cursor.getColumnIndex("likes"));
        item.time = cursor.getInt(cursor.getColumnIndex("time"));
        item.lectures = cursor.getInt(cursor.getColumnIndex("lectures"));
        item.length = cursor.getInt(cursor.getColumnIndex("length"));
        item.isLiked = cursor.getInt(cursor.getColumnIndex("is_liked")) == 1;
        item.isSubscribed = cursor.getInt(cursor.getColumnIndex("is_subscribed")) == 1;

        // The instructor is fetched by a second query while this cursor is still open. It comes
        // from the instructor cache when one is held, and is null when no instructor row has that
        // id. Each course not already cached therefore costs one extra query.
        item.setInstructor(getInstructor(item.instructor, false));
        // The course is cached only after its instructor is attached, so the cached object carries
        // that instructor.
        courseCache.put(item.id, item);

        return item;

    }

    // set course content values
    private ContentValues setCourse(Course item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("instructor", item.instructor);
        values.put("name", item.name);
        values.put("short_description", item.short_description);
        values.put("description", item.description);
        values.put("categories", item.categories);
        values.put("image", item.image);
        values.put("demo", item.demo);
        values.put("ratings", item.ratings);
        values.put("badge", item.badge);
        values.put("content", item.content);
        values.put("rating", item.rating);
        values.put("price", item.price);
        values.put("featured_price", item.featured_price);
        values.put("reviewers", item.reviewers);
        values.put("students", item.students);
        values.put("views", item.views);
        values.put("likes", item.likes);
        values.put("time", item.time);
        values.put("lectures", item.lectures);
        values.put("length", item.length);
        // Booleans are written as 1 or 0, and the reader treats only 1 as true.
        values.put("is_liked", item.isLiked ? 1 : 0);
        values.put("is_subscribed", item.isSubscribed ? 1 : 0);

        // The instructor is looked up at write time, so a course written before its instructor row
        // exists keeps a null instructorObject in the cache.
        item.instructorObject = getInstructor(item.instructor, false);
        courseCache.put(item.id, item);

        return values;

    }

    // check if an course exists in database or not
    public boolean checkCourse(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // Same counting test as for instructors, with the numeric id spliced into the SQL;
        // duplicates still give true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_COURSES + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkCourse] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new course in database
    public long createCourse(Course item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setCourse also queries the instructor table before this insert runs, so each create
        // costs a lookup plus the insert. The returned value is the rowid or -1.
        long id = db.insert(TABLE_COURSES, null, setCourse(item));

        LogUtils.d(2, TAG, "new course created. id = " + item.id);

        return id;

    }

    // delete course from database
    public void deleteCourse(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Examples that name this course keep its id in their course column; an uncached example
        // read afterwards gets null for its course.
        db.delete(TABLE_COURSES, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "course deleted. id = " + String.valueOf(id));

    }

    // delete all courses from database
    public void deleteAllCourses() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 matches every row, so the whole courses table is emptied.
        db.delete(TABLE_COURSES, "1", new String[]{});

        LogUtils.d(2, TAG, "all courses deleted.");

    }

    // get all courses
    public ArrayList<Course> getAllCourses() {

        ArrayList<Course> courses = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_COURSES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // Each course not yet cached triggers an instructor query inside this loop while the outer
        // cursor stays open.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                courses.add(getCourse(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all courses fetched. count: " + courses.size());
        return courses;

    }

    // get an course from database
    public Course getCourse(long id, boolean refresh) {

        Course item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_COURSES + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // The row must exist before the cache is consulted, so a deleted course returns
                // null even though its object may still be cached.
                item = getCourse(c, refresh);
                LogUtils.d(2, TAG, "course fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a course in the database
    public int updateCourse(Course item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setCourse replaces the cached course before the update, so getCourse(id, false)
        // afterwards returns item itself.
        ContentValues values = setCourse(item);

        LogUtils.d(2, TAG, "course updated. id = " + String.valueOf(item.id));

        // With the id bound as text and compared against the REAL id column, 42 matches 42.0; the
        // return value counts every matching row.
        return db.update(TABLE_COURSES, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search courses to find the items matching given query
    public ArrayList<Course> searchCourses(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_COURSES;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_COURSES + " WHERE";
            for (HashMap<String, String> item : filters) {
                // Filter maps are read in list order, and each one appends one condition followed
                // by the aggregator.
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            // Example with matchAll false and filters {like, name, web} and {equal, badge, new}: '
            // WHERE name LIKE "%web%" OR badge = "new" OR' loses its last 2 characters, and the
            // final SQL is SELECT * FROM courses WHERE name LIKE "%web%" OR badge = "new"  ORDER
            // BY id ASC.
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchCourses(selectQuery);

    }

    // search courses to find the items matching given query
    public ArrayList<Course> searchCourses(String query) {

        ArrayList<Course> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Rows are read through getCourse with refresh false, so courses found here may be cached
        // objects, each with the instructor attached when it was first built.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                items.add(getCourse(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched courses. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get courses category from cursor
    private CoursesCategory getCoursesCategory(Cursor cursor, boolean refresh) {

        CoursesCategory item = new CoursesCategory();
        // Only the id is read before the cache check, so a cache hit skips the slug, name, image
        // and parent columns and the children query.
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // A cached category is returned with the children list it was built with. Writing a child
        // later drops this entry, so the next read rebuilds it.
        if (!refresh && coursesCategoryCache.get(item.id) != null)
            return (CoursesCategory) coursesCategoryCache.get(item.id);

        item.slug = cursor.getString(cursor.getColumnIndex("slug"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.image = cursor.getString(cursor.getColumnIndex("image"));
        item.parent = cursor.getLong(cursor.getColumnIndex("parent"));

        // The children query calls back into this reader for each child through
        // searchCourseCategories, building the whole subtree depth first. The parent id is quoted,
        // but the REAL affinity of parent turns '5' into 5 before comparing. Parent links must not
        // form a cycle, such as 1 under 2 and 2 under 1, or the recursion never ends, because a
        // category is cached only after its children are built.
        item.setChildren(searchCourseCategories("SELECT * FROM " + TABLE_COURSES_CATEGORIES + " WHERE parent = '" + item.id + "'"));
        // Children read during the recursion were cached first, so a later read of a child id
        // returns the same object that sits in this category's children list.
        coursesCategoryCache.put(item.id, item);

        return item;

    }

    // set courses category content values
    private ContentValues setCoursesCategory(CoursesCategory item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("slug", item.slug);
        values.put("name", item.name);
        values.put("image", item.image);
        values.put("parent", item.parent);

        // Children come from rows already stored with this id as parent, and are read before the
        // caller's insert or update runs. The cached ancestors, whose children lists would miss or
        // hold an old copy of this category, are dropped so that their next read rebuilds them.
        // The same no-cycle rule as in getCoursesCategory applies.
        item.setChildren(searchCourseCategories("SELECT * FROM " + TABLE_COURSES_CATEGORIES + " WHERE parent = '" + item.id + "'"));
        coursesCategoryCache.put(item.id, item);
        // Example: writing 7 under 3, where 3 (parent 1) and 1 (parent 0) are cached and 0 is not,
        // removes 3, then 1, then finds no 0 and stops. The walk ends at the first ancestor
        // missing from the cache, so ancestors above it stay cached.
        for (Object parent = coursesCategoryCache.remove(item.parent); parent != null; )
            parent = coursesCategoryCache.remove(((CoursesCategory) parent).parent);

        return values;

    }

    // check if an courses category exists in database or not
    public boolean checkCoursesCategory(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows with this id in the category table; the children and cache are not touched.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_COURSES_CATEGORIES + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkCoursesCategory] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new courses category in database
    public long createCoursesCategory(CoursesCategory item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The row is inserted after setCoursesCategory has read this id's existing children and
        // dropped its cached ancestors, so the parent's next read finds the new row.
        long id = db.insert(TABLE_COURSES_CATEGORIES, null, setCoursesCategory(item));

        LogUtils.d(2, TAG, "new courses category created. id = " + item.id);

        return id;

    }

    // delete courses category from database
    public void deleteCoursesCategory(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Only this one row is removed; child rows keep this id in their parent column.
        db.delete(TABLE_COURSES_CATEGORIES, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "courses category deleted. id = " + String.valueOf(id));

    }

    // delete all coursesCategories from database
    public void deleteAllCoursesCategories() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 matches every row, so the whole category table is emptied in one
        // statement.
        db.delete(TABLE_COURSES_CATEGORIES, "1", new String[]{});

        LogUtils.d(2, TAG, "all courses categories deleted.");

    }

    // delete courses categories from database
    public void deleteCoursesCategories(String where) {

        SQLiteDatabase db = this.getWritableDatabase();
        // where is SQL text used as written with no bound arguments, so values inside it must
        // already be quoted. A null where removes every row, as SQLiteDatabase.delete does for a
        // null clause; parent = 3 removes only the direct children of category 3.
        db.delete(TABLE_COURSES_CATEGORIES, where, new String[]{});

        LogUtils.d(2, TAG, "courses categories deleted. condition: " + where);

    }

    // get all courses categories
    public ArrayList<CoursesCategory> getAllCoursesCategories() {

        ArrayList<CoursesCategory> categories = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_COURSES_CATEGORIES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Every category at every level lands in this list, and each one also carries its
                // children. A child therefore appears both here and inside its parent, as the same
                // cached object.
                categories.add(getCoursesCategory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all courses categories fetched. count: " + categories.size());
        return categories;

    }

    // get an courses category from database
    public CoursesCategory getCoursesCategory(long id, boolean refresh) {

        CoursesCategory item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_COURSES_CATEGORIES + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // refresh true re-reads this row and its children but not the objects already
                // cached for those children; the new object replaces the cached entry.
                item = getCoursesCategory(c, refresh);
                LogUtils.d(2, TAG, "courses category fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update an courses category in the database
    public int updateCoursesCategory(CoursesCategory item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setCoursesCategory runs first, reading children and dropping cached ancestors, and only
        // then does the update change the row.
        ContentValues values = setCoursesCategory(item);

        LogUtils.d(2, TAG, "courses category updated. id = " + String.valueOf(item.id));

        // A category whose parent column changes stays listed under its old parent in any cached
        // object for that parent until the parent is re-read.
        return db.update(TABLE_COURSES_CATEGORIES, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search coursesCategories to find the items matching given query
    public ArrayList<CoursesCategory> searchCourseCategories(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        // The same filter grammar as the other searches; filter names must be columns of the
        // category table, such as slug or parent.
        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_COURSES_CATEGORIES;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_COURSES_CATEGORIES + " WHERE";
            for (HashMap<String, String> item : filters) {
                // An equal filter on parent with value 3 gives parent = "3", and the REAL affinity
                // of parent turns that text into the number 3 before comparing.
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            // The cut assumes the aggregator was the last text appended, so the filter list must
            // not be empty.
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchCourseCategories(selectQuery);

    }

    // search coursesCategories to find the items matching given query
    public ArrayList<CoursesCategory> searchCourseCategories(String query) {

        ArrayList<CoursesCategory> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The category reader calls this method for every child list, so one top-level call can
        // hold cursors open as deep as the category tree goes.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Each row goes through the category reader, so every returned category carries
                // its full subtree.
                items.add(getCoursesCategory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched courses categories. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get story from cursor
    private Story getStory(Cursor cursor, boolean refresh) {

        Story item = new Story();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // Stories link to no other object, so a cache hit returns the stored story with its
        // counters as they were when it was cached.
        if (!refresh && storyCache.get(item.id) != null)
            return (Story) storyCache.get(item.id);

        item.course = cursor.getLong(cursor.getColumnIndex("course"));
        item.author = cursor.getLong(cursor.getColumnIndex("author"));
        item.author_name = cursor.getString(cursor.getColumnIndex("author_name"));
        item.author_image = cursor.getString(cursor.getColumnIndex("author_image"));
        item.type = cursor.getString(cursor.getColumnIndex("type"));
        item.media = cursor.getString(cursor.getColumnIndex("media"));
        item.link_type = cursor.getString(cursor.getColumnIndex("link_type"));
        item.link_content = cursor.getString(cursor.getColumnIndex("link_content"));
        // is_seen is true only when the stored value is exactly 1.
        item.isSeen = cursor.getInt(cursor.getColumnIndex("is_seen")) == 1;
        item.views = cursor.getInt(cursor.getColumnIndex("views"));
        item.clicks = cursor.getInt(cursor.getColumnIndex("clicks"));
        // Timestamps are read with getInt, so values outside the 32-bit range do not read back
        // unchanged.
        item.created_at = cursor.getInt(cursor.getColumnIndex("created_at"));
        item.expires_at = cursor.getInt(cursor.getColumnIndex("expires_at"));

        // No related lookups are made, so building a story costs only this cursor row.
        storyCache.put(item.id, item);

        return item;

    }

    // set story content values
    private ContentValues setStory(Story item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("course", item.course);
        values.put("author", item.author);
        values.put("author_name", item.author_name);
        values.put("author_image", item.author_image);
        values.put("type", item.type);
        values.put("media", item.media);
        values.put("link_type", item.link_type);
        values.put("link_content", item.link_content);
        values.put("is_seen", item.isSeen ? 1 : 0);
        values.put("views", item.views);
        values.put("clicks", item.clicks);
        values.put("created_at", item.created_at);
        values.put("expires_at", item.expires_at);

        // The story is cached before the caller's write, so a later cached read returns this
        // object even if the write stored nothing.
        storyCache.put(item.id, item);

        return values;

    }

    // check if an story exists in database or not
    public boolean checkStory(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // The numeric id is spliced into the SQL; any row count above zero gives true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_STORIES + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkStory] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new story in database
    public long createStory(Story item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new rowid or -1; a story id already present gets a second row.
        long id = db.insert(TABLE_STORIES, null, setStory(item));

        LogUtils.d(2, TAG, "new story created. id = " + item.id);

        return id;

    }

    // delete story from database
    public void deleteStory(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row stored with this id in one delete.
        db.delete(TABLE_STORIES, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "story deleted. id = " + String.valueOf(id));

    }

    // delete all stories from database
    public void deleteAllStories() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 is true for every row, so all stories are removed.
        db.delete(TABLE_STORIES, "1", new String[]{});

        LogUtils.d(2, TAG, "all stories deleted.");

    }

    // get all stories
    public ArrayList<Story> getAllStories() {

        ArrayList<Story> stories = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_STORIES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Stories are listed in the order SQLite returns them, since no ORDER BY is given.
                stories.add(getStory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all stories fetched. count: " + stories.size());
        return stories;

    }

    // get a story from database
    public Story getStory(long id, boolean refresh) {

        Story item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_STORIES + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Reads only the first row with this id; null comes back when there is none,
                // whatever the cache holds.
                item = getStory(c, refresh);
                LogUtils.d(2, TAG, "story fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a story in the database
    public int updateStory(Story item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The cache entry is replaced by item before the update statement runs.
        ContentValues values = setStory(item);

        LogUtils.d(2, TAG, "story updated. id = " + String.valueOf(item.id));

        // Returns 0 when no story row has this id, in which case nothing is inserted.
        return db.update(TABLE_STORIES, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search stories to find the items matching given query
    public ArrayList<Story> searchStories(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_STORIES;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_STORIES + " WHERE";
            // Each filter adds one condition plus the aggregator; with matchAll true, every filter
            // must match.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        // Example: an empty orderName with descendingOrder true gives ORDER BY id DESC, newest id
        // first.
        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchStories(selectQuery);

    }

    // search stories to find the items matching given query
    public ArrayList<Story> searchStories(String query) {

        ArrayList<Story> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The query may come from any caller; each row is read with refresh false, so cached
        // stories win over the row's current values.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // A story id returned twice by the query adds the same cached object to the list
                // twice.
                items.add(getStory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched stories. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get example from cursor
    private Example getExample(Cursor cursor, boolean refresh) {

        Example item = new Example();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // A cache hit skips both the course and the instructor lookups below.
        if (!refresh && exampleCache.get(item.id) != null)
            return (Example) exampleCache.get(item.id);

        item.course = cursor.getLong(cursor.getColumnIndex("course"));
        item.instructor = cursor.getLong(cursor.getColumnIndex("instructor"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.description = cursor.getString(cursor.getColumnIndex("description"));
        item.image = cursor.getString(cursor.getColumnIndex("image"));
        item.attachment = cursor.getString(cursor.getColumnIndex("attachment"));
        item.price = cursor.getInt(cursor.getColumnIndex("price"));
        item.featured_price = cursor.getInt(cursor.getColumnIndex("featured_price"));
        item.isSubscribed = cursor.getInt(cursor.getColumnIndex("is_subscribed")) == 1;

        // getCourse may itself query the instructor table, so an uncached example whose course is
        // also uncached costs up to three extra queries; a missing course row yields null.
        item.setCourse(getCourse(item.course, false));
        // The instructor comes from this example's own instructor column, which need not match the
        // course's instructor.
        item.setInstructor(getInstructor(item.instructor, false));
        exampleCache.put(item.id, item);

        return item;

    }

    // set example content values
    private ContentValues setExample(Example item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("course", item.course);
        values.put("instructor", item.instructor);
        values.put("name", item.name);
        values.put("description", item.description);
        values.put("image", item.image);
        values.put("attachment", item.attachment);
        values.put("price", item.price);
        values.put("featured_price", item.featured_price);
        values.put("is_subscribed", item.isSubscribed ? 1 : 0);

        // Only the instructor is looked up when writing; the course object is attached by the
        // reader.
        item.instructorObject = getInstructor(item.instructor, false);
        exampleCache.put(item.id, item);

        return values;

    }

    // check if an example exists in database or not
    public boolean checkExample(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows with this id in the examples table; the numeric id is spliced into the SQL.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_EXAMPLES + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkExample] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new example in database
    public long createExample(Example item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setExample's instructor lookup runs before this insert; the rowid or -1 is returned.
        long id = db.insert(TABLE_EXAMPLES, null, setExample(item));

        LogUtils.d(2, TAG, "new example created. id = " + item.id);

        return id;

    }

    // delete example from database
    public void deleteExample(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The course and instructor rows this example names are left as they are.
        db.delete(TABLE_EXAMPLES, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "example deleted. id = " + String.valueOf(id));

    }

    // delete all examples from database
    public void deleteAllExamples() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 matches every row, so all examples are removed.
        db.delete(TABLE_EXAMPLES, "1", new String[]{});

        LogUtils.d(2, TAG, "all examples deleted.");

    }

    // get all examples
    public ArrayList<Example> getAllExamples() {

        ArrayList<Example> examples = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_EXAMPLES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Each uncached example opens course and instructor queries while this cursor
                // stays open.
                examples.add(getExample(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all examples fetched. count: " + examples.size());
        return examples;

    }

    // get an example from database
    public Example getExample(long id, boolean refresh) {

        Example item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_EXAMPLES + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // refresh true re-reads this example row, but the course and instructor are
                // fetched with refresh false and may come from their caches.
                item = getExample(c, refresh);
                LogUtils.d(2, TAG, "example fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update an example in the database
    public int updateExample(Example item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // item is cached with its instructor attached before the row is updated.
        ContentValues values = setExample(item);

        LogUtils.d(2, TAG, "example updated. id = " + String.valueOf(item.id));

        return db.update(TABLE_EXAMPLES, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search examples to find the items matching given query
    public ArrayList<Example> searchExamples(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_EXAMPLES;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_EXAMPLES + " WHERE";
            // Filter names are columns of the examples table, for example equal on course with a
            // course id to list one course's examples.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        // Without an orderName, results are sorted by the id column in the chosen direction.
        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchExamples(selectQuery);

    }

    // search examples to find the items matching given query
    public ArrayList<Example> searchExamples(String query) {

        ArrayList<Example> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The query must select id and, for uncached rows, every column the example reader asks
        // for, including course and instructor.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                items.add(getExample(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched examples. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get forum from cursor
    private Forum getForum(Cursor cursor, boolean refresh) {

        Forum item = new Forum();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // The cached forum is returned as is, so its counters stay as first read until a refresh
        // or a setForum call.
        if (!refresh && forumCache.get(item.id) != null)
            return (Forum) forumCache.get(item.id);

        // The author's name and image come from this row and are not looked up.
        item.author = cursor.getLong(cursor.getColumnIndex("author"));
        item.author_name = cursor.getString(cursor.getColumnIndex("author_name"));
        item.author_image = cursor.getString(cursor.getColumnIndex("author_image"));
        item.subject = cursor.getString(cursor.getColumnIndex("subject"));
        item.question = cursor.getString(cursor.getColumnIndex("question"));
        item.answers = cursor.getInt(cursor.getColumnIndex("answers"));
        item.views = cursor.getInt(cursor.getColumnIndex("views"));
        item.votes_up = cursor.getInt(cursor.getColumnIndex("votes_up"));
        item.votes_down = cursor.getInt(cursor.getColumnIndex("votes_down"));
        item.created_at = cursor.getInt(cursor.getColumnIndex("created_at"));

        // Cached after all fields are read; forums carry no nested objects.
        forumCache.put(item.id, item);

        return item;

    }

    // set forum content values
    private ContentValues setForum(Forum item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("author", item.author);
        values.put("author_name", item.author_name);
        values.put("author_image", item.author_image);
        values.put("subject", item.subject);
        values.put("question", item.question);
        values.put("answers", item.answers);
        values.put("views", item.views);
        values.put("votes_up", item.votes_up);
        values.put("votes_down", item.votes_down);
        values.put("created_at", item.created_at);
        // The forum is cached before the caller's write, whatever that write returns.
        forumCache.put(item.id, item);

        return values;

    }

    // check if an forum exists in database or not
    public boolean checkForum(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // The numeric id is spliced into the SQL; any row count above zero gives true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_FORUMS + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkForum] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new forum in database
    public long createForum(Forum item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the rowid or -1; nothing stops a second row with the same forum id.
        long id = db.insert(TABLE_FORUMS, null, setForum(item));

        LogUtils.d(2, TAG, "new forum created. id = " + item.id);

        return id;

    }

    // delete forum from database
    public void deleteForum(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Every row with this id goes; the id binds as text and matches the REAL column
        // numerically.
        db.delete(TABLE_FORUMS, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "forum deleted. id = " + String.valueOf(id));

    }

    // delete all forums from database
    public void deleteAllForums() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 is true for every row, so all forums are removed.
        db.delete(TABLE_FORUMS, "1", new String[]{});

        LogUtils.d(2, TAG, "all forums deleted.");

    }

    // get all forums
    public ArrayList<Forum> getAllForums() {

        ArrayList<Forum> forums = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_FORUMS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // The list follows the table's natural row order, since no ORDER BY is given.
                forums.add(getForum(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all forums fetched. count: " + forums.size());
        return forums;

    }

    // get a forum from database
    public Forum getForum(long id, boolean refresh) {

        Forum item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_FORUMS + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first matching row is used; no row gives null.
                item = getForum(c, refresh);
                LogUtils.d(2, TAG, "forum fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a forum in the database
    public int updateForum(Forum item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setForum caches item before update runs.
        ContentValues values = setForum(item);

        LogUtils.d(2, TAG, "forum updated. id = " + String.valueOf(item.id));

        return db.update(TABLE_FORUMS, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search forums to find the items matching given query
    public ArrayList<Forum> searchForums(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_FORUMS;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_FORUMS + " WHERE";
            // Example: {not-equal, author, 5} adds author != "5", which the REAL affinity of
            // author compares as the number 5.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            // With matchAll false the trailing " OR" is cut by its 2 letters, leaving a single
            // trailing space.
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchForums(selectQuery);

    }

    // search forums to find the items matching given query
    public ArrayList<Forum> searchForums(String query) {

        ArrayList<Forum> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // Rows already cached come back as their cached objects rather than the row's current
        // values.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                items.add(getForum(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched forums. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get Product from cursor
    private Product getProduct(Cursor cursor, boolean refresh) {

        Product item = new Product();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // Products carry no nested objects, so a cache hit returns the stored product untouched.
        if (!refresh && productCache.get(item.id) != null)
            return (Product) productCache.get(item.id);

        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.content = cursor.getString(cursor.getColumnIndex("content"));
        // categories, tags and gallery come back as the stored strings; nothing here links them to
        // the products categories table.
        item.categories = cursor.getString(cursor.getColumnIndex("categories"));
        item.image = cursor.getString(cursor.getColumnIndex("image"));
        item.tags = cursor.getString(cursor.getColumnIndex("tags"));
        item.gallery = cursor.getString(cursor.getColumnIndex("gallery"));
        item.species = cursor.getString(cursor.getColumnIndex("species"));
        item.unit_name = cursor.getString(cursor.getColumnIndex("unit_name"));
        item.rating = cursor.getDouble(cursor.getColumnIndex("rating"));
        item.price = cursor.getInt(cursor.getColumnIndex("price"));
        item.featured_price = cursor.getInt(cursor.getColumnIndex("featured_price"));
        item.views = cursor.getInt(cursor.getColumnIndex("views"));
        item.reviewers = cursor.getInt(cursor.getColumnIndex("reviewers"));
        // in_stock, likes, sale and time are read with getInt, so values outside the 32-bit range
        // do not read back unchanged.
        item.in_stock = cursor.getInt(cursor.getColumnIndex("in_stock"));
        item.likes = cursor.getInt(cursor.getColumnIndex("likes"));
        item.sale = cursor.getInt(cursor.getColumnIndex("sale"));
        item.time = cursor.getInt(cursor.getColumnIndex("time"));
        // is_liked is true only for a stored 1.
        item.isLiked = cursor.getInt(cursor.getColumnIndex("is_liked")) == 1;

        productCache.put(item.id, item);

        return item;

    }

    // set Product content values
    private ContentValues setProduct(Product item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("name", item.name);
        values.put("content", item.content);
        values.put("categories", item.categories);
        values.put("image", item.image);
        values.put("tags", item.tags);
        values.put("gallery", item.gallery);
        values.put("species", item.species);
        values.put("unit_name", item.unit_name);
        values.put("rating", item.rating);
        values.put("price", item.price);
        values.put("featured_price", item.featured_price);
        values.put("views", item.views);
        values.put("reviewers", item.reviewers);
        values.put("in_stock", item.in_stock);
        values.put("likes", item.likes);
        values.put("sale", item.sale);
        values.put("time", item.time);
        values.put("is_liked", item.isLiked ? 1 : 0);

        // Cached before the caller's insert or update, and kept even if that write fails.
        productCache.put(item.id, item);

        return values;

    }

    // check if an Product exists in database or not
    public boolean checkProduct(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // The numeric id is spliced into the SQL; duplicates still count as existing.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRODUCTS + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkProduct] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new Product in database
    public long createProduct(Product item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the rowid of the new row or -1, not the product id.
        long id = db.insert(TABLE_PRODUCTS, null, setProduct(item));

        LogUtils.d(2, TAG, "new product created. id = " + item.id);

        return id;

    }

    // delete Product from database
    public void deleteProduct(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The id binds as text and matches the REAL id column numerically; all rows with that id
        // go.
        db.delete(TABLE_PRODUCTS, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "product deleted. id = " + String.valueOf(id));

    }

    // delete all Products from database
    public void deleteAllProducts() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 matches every row, so all products are removed.
        db.delete(TABLE_PRODUCTS, "1", new String[]{});

        LogUtils.d(2, TAG, "all products deleted.");

    }

    // get all products
    public ArrayList<Product> getAllProducts() {

        ArrayList<Product> products = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_PRODUCTS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Each row costs only its own column reads, since products trigger no nested
                // lookups.
                products.add(getProduct(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all products fetched. count: " + products.size());
        return products;

    }

    // get an product from database
    public Product getProduct(long id, boolean refresh) {

        Product item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_PRODUCTS + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // refresh true replaces the cached product with one read from this row.
                item = getProduct(c, refresh);
                LogUtils.d(2, TAG, "product fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a product in the database
    public int updateProduct(Product item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The cache already holds item when the update statement runs.
        ContentValues values = setProduct(item);

        LogUtils.d(2, TAG, "product updated. id = " + String.valueOf(item.id));

        return db.update(TABLE_PRODUCTS, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search products to find the items matching given query
    public ArrayList<Product> searchProducts(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_PRODUCTS;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_PRODUCTS + " WHERE";
            // Example: {like, name, tea} adds name LIKE "%tea%", matching any product whose name
            // contains tea in any ASCII letter case.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        // Paging example: limitIndex 0 with limitCount 20 gives the first 20 rows in the chosen
        // order.
        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchProducts(selectQuery);

    }

    // search products to find the items matching given query
    public ArrayList<Product> searchProducts(String query) {

        ArrayList<Product> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // For uncached ids, the query must select every column the product reader asks for.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                items.add(getProduct(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched products. found " + items.size() + " items. query = \n" + query);
        return items;

    }

    // get ProductsCategory from cursor
    private ProductsCategory getProductsCategory(Cursor cursor, boolean refresh) {

        ProductsCategory item = new ProductsCategory();
        // Only the id is read before the cache check; a hit skips the children query.
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        if (!refresh && productsCategoryCache.get(item.id) != null)
            return (ProductsCategory) productsCategoryCache.get(item.id);

        item.slug = cursor.getString(cursor.getColumnIndex("slug"));
        item.name = cursor.getString(cursor.getColumnIndex("name"));
        item.image = cursor.getString(cursor.getColumnIndex("image"));
        item.parent = cursor.getLong(cursor.getColumnIndex("parent"));

        // Builds the subtree depth first by recursing through searchProductCategories into this
        // reader. The quoted parent id is turned into a number by the REAL affinity of parent.
        // Parent links must not form a cycle, because this category is cached only after its
        // children are built.
        item.setChildren(searchProductCategories("SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES + " WHERE parent = '" + item.id + "'"));
        // Children were cached during the recursion, so later reads of their ids return the same
        // objects held in this children list.
        productsCategoryCache.put(item.id, item);

        return item;

    }

    // set productsCategory content values
    private ContentValues setProductsCategory(ProductsCategory item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("slug", item.slug);
        values.put("name", item.name);
        values.put("image", item.image);
        values.put("parent", item.parent);

        // Children are read from rows already stored, before the caller's insert or update runs.
        // Cached ancestors are dropped, as for courses categories, so their next read holds this
        // category. Parent links must not form a cycle.
        item.setChildren(searchProductCategories("SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES + " WHERE parent = '" + item.id + "'"));
        productsCategoryCache.put(item.id, item);
        // Removes the parent, then that parent's parent, and so on, stopping at the first id not
        // in the cache. For example, a write under 4, with 4 cached under 2 and 2 not cached,
        // removes only 4.
        for (Object parent = productsCategoryCache.remove(item.parent); parent != null; )
            parent = productsCategoryCache.remove(((ProductsCategory) parent).parent);

        return values;

    }

    // check if an productsCategory exists in database or not
    public boolean checkProductsCategory(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows with this id in the product categories table; the numeric id is spliced into
        // the SQL.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkProductsCategory] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new productsCategory in database
    public long createProductsCategory(ProductsCategory item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The insert runs after this id's existing children were read and its cached ancestors
        // dropped, so the parent's next read includes the new row.
        long id = db.insert(TABLE_PRODUCTS_CATEGORIES, null, setProductsCategory(item));

        LogUtils.d(2, TAG, "new products category created. id = " + item.id);

        return id;

    }

    // delete productsCategory from database
    public void deleteProductsCategory(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Child rows keep this id as their parent and are not removed.
        db.delete(TABLE_PRODUCTS_CATEGORIES, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "products category deleted. id = " + String.valueOf(id));

    }

    // delete all ProductsCategories from database
    public void deleteAllProductsCategories() {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_PRODUCTS_CATEGORIES, "1", new String[]{});

        LogUtils.d(2, TAG, "all products categories deleted.");

    }

    // delete productsCategories from database
    public void deleteProductsCategories(String where) {

        SQLiteDatabase db = this.getWritableDatabase();
        // where is raw SQL with no bound arguments; null removes every row, as
        // SQLiteDatabase.delete does for a null clause. For example, parent = 4 removes only the
        // direct children of 4.
        db.delete(TABLE_PRODUCTS_CATEGORIES, where, new String[]{});

        LogUtils.d(2, TAG, "products category deleted. condition: " + where);

    }

    // get all productsCategories
    public ArrayList<ProductsCategory> getAllProductsCategories() {

        ArrayList<ProductsCategory> categories = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Every category appears here at its own level and again inside its parent's
                // children, as the same cached object.
                categories.add(getProductsCategory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all products categories fetched. count: " + categories.size());
        return categories;

    }

    // get an productsCategory from database
    public ProductsCategory getProductsCategory(long id, boolean refresh) {

        ProductsCategory item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_PRODUCTS_CATEGORIES + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // A row must exist before the cache is used, so a deleted category returns null.
                item = getProductsCategory(c, refresh);
                LogUtils.d(2, TAG, "products category fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a productsCategory in the database
    public int updateProductsCategory(ProductsCategory item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Children are re-read and cached ancestors dropped before the row itself changes.
        ContentValues values = setProductsCategory(item);

        LogUtils.d(2, TAG, "products category updated. id = " + String.valueOf(item.id));

        return db.update(TABLE_PRODUCTS_CATEGORIES, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search productsCategories to find the items matching given query
    public ArrayList<ProductsCategory> searchProductCategories(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_PRODUCTS_CATEGORIES + " WHERE";
            // Filter names must be columns of the product categories table, such as slug or
            // parent.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            // Example with matchAll true and one filter {not-equal, slug, x}: ' WHERE slug != "x"
            // AND' loses 3 characters and becomes ' WHERE slug != "x" '.
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchProductCategories(selectQuery);

    }

    // search productsCategories to find the items matching given query
    public ArrayList<ProductsCategory> searchProductCategories(String query) {

        ArrayList<ProductsCategory> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // The category reader calls this method for each child list, so cursors nest as deep as
        // the category tree.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Every returned category carries its full subtree of children.
                items.add(getProductsCategory(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched products categories. found " + items.size() + " items. query = \n" + query);
        return items;

    }


    // get Order from cursor
    private Order getOrder(Cursor cursor, boolean refresh) {

        Order item = new Order();
        item.id = cursor.getLong(cursor.getColumnIndex("id"));

        // A cache hit returns the stored order, whose status stays as first read until a refresh
        // or a setOrder call.
        if (!refresh && orderCache.get(item.id) != null)
            return (Order) orderCache.get(item.id);

        // Text fields such as details and address are returned as stored; nothing here parses
        // them.
        item.details = cursor.getString(cursor.getColumnIndex("details"));
        item.description = cursor.getString(cursor.getColumnIndex("description"));
        item.send_method = cursor.getString(cursor.getColumnIndex("send_method"));
        item.address = cursor.getString(cursor.getColumnIndex("address"));
        item.status = cursor.getString(cursor.getColumnIndex("status"));
        // Amounts are read with getInt, so each stored value must fit in a 32-bit int.
        item.price = cursor.getInt(cursor.getColumnIndex("price"));
        item.discount = cursor.getInt(cursor.getColumnIndex("discount"));
        item.send_price = cursor.getInt(cursor.getColumnIndex("send_price"));
        item.tax = cursor.getInt(cursor.getColumnIndex("tax"));
        item.created_at = cursor.getInt(cursor.getColumnIndex("created_at"));

        // Orders carry no nested objects and are cached once their fields are read.
        orderCache.put(item.id, item);

        return item;

    }

    // set order content values
    private ContentValues setOrder(Order item) {

        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("details", item.details);
        values.put("description", item.description);
        values.put("send_method", item.send_method);
        values.put("address", item.address);
        values.put("status", item.status);
        values.put("price", item.price);
        values.put("discount", item.discount);
        values.put("send_price", item.send_price);
        values.put("tax", item.tax);
        values.put("created_at", item.created_at);

        // The order is cached before the caller's write, whatever that write returns.
        orderCache.put(item.id, item);

        return values;

    }

    // check if an order exists in database or not
    public boolean checkOrder(long id) {

        boolean exists;

        SQLiteDatabase db = this.getReadableDatabase();
        // The numeric id is spliced into the SQL; any row count above zero gives true.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORDERS + " WHERE id = " + id, null);

        exists = cursor.getCount() > 0;
        cursor.close();

        LogUtils.d(2, TAG, "[checkOrder] exists? " + exists + " id: " + id);

        return exists;

    }

    // create a new order in database
    public long createOrder(Order item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new rowid or -1; a repeated order id adds a second row.
        long id = db.insert(TABLE_ORDERS, null, setOrder(item));

        LogUtils.d(2, TAG, "new order created. id = " + item.id);

        return id;

    }

    // delete order from database
    public void deleteOrder(long id) {

        SQLiteDatabase db = this.getWritableDatabase();
        // The id binds as text and is compared numerically with the REAL id column, so every row
        // with that id is removed.
        db.delete(TABLE_ORDERS, "id = ?", new String[]{String.valueOf(id)});

        LogUtils.d(2, TAG, "order deleted. id = " + String.valueOf(id));

    }

    // delete all orders from database
    public void deleteAllOrders() {

        SQLiteDatabase db = this.getWritableDatabase();
        // The where clause 1 matches every row, so all orders are removed.
        db.delete(TABLE_ORDERS, "1", new String[]{});

        LogUtils.d(2, TAG, "all orders deleted.");

    }

    // get all orders
    public ArrayList<Order> getAllOrders() {

        ArrayList<Order> orders = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_ORDERS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Orders come back in the table's natural order, since no ORDER BY is given.
                orders.add(getOrder(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "all orders fetched. count: " + orders.size());
        return orders;

    }

    // get an order from database
    public Order getOrder(long id, boolean refresh) {

        Order item = null;
        String selectQuery = "SELECT  * FROM " + TABLE_ORDERS + " WHERE id = " + id;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first row with this id is used; no row gives null.
                item = getOrder(c, refresh);
                LogUtils.d(2, TAG, "order fetched. id = " + item.id);
            }

        }

        if (c != null) {
            c.close();
        }

        return item;

    }

    // update a order in the database
    public int updateOrder(Order item) {

        SQLiteDatabase db = this.getWritableDatabase();
        // setOrder caches item before the update statement runs.
        ContentValues values = setOrder(item);

        LogUtils.d(2, TAG, "order updated. id = " + String.valueOf(item.id));

        // Returns how many rows were changed: 0 when the id is not stored.
        return db.update(TABLE_ORDERS, values, "id = ?", new String[]{String.valueOf(item.id)});

    }

    // search orders to find the items matching given query
    public ArrayList<Order> searchOrders(ArrayList<HashMap<String, String>> filters, String orderName, int limitIndex, int limitCount, boolean descendingOrder, boolean matchAll) {

        String aggregator = matchAll ? "AND" : "OR";
        String selectQuery = "SELECT * FROM " + TABLE_ORDERS;

        if (filters != null) {
            selectQuery = "SELECT * FROM " + TABLE_ORDERS + " WHERE";
            // Example: {equal, status, paid} adds status = "paid"; the status text must match
            // exactly, letter case included.
            for (HashMap<String, String> item : filters) {
                if (item.get("method").equals("like"))
                    selectQuery += " " + item.get("name") + " LIKE \"%" + quote(item.get("value")) + "%\"";
                else if (item.get("method").equals("equal"))
                    selectQuery += " " + item.get("name") + " = \"" + quote(item.get("value")) + "\"";
                else if (item.get("method").equals("not-equal"))
                    selectQuery += " " + item.get("name") + " != \"" + quote(item.get("value")) + "\"";
                selectQuery += " " + aggregator;
            }
            selectQuery = selectQuery.substring(0, selectQuery.length() - aggregator.length());
        }

        // Example: orderName created_at with descendingOrder true gives ORDER BY created_at DESC,
        // latest first.
        selectQuery += " ORDER BY " + (orderName.isEmpty() ? "id" : orderName);

        if (descendingOrder)
            selectQuery += " DESC";
        else
            selectQuery += " ASC";

        // limitCount of 0 or less returns every matching row.
        if (limitCount > 0)
            selectQuery += " LIMIT " + limitIndex + ", " + limitCount;

        return searchOrders(selectQuery);

    }

    // search orders to find the items matching given query
    public ArrayList<Order> searchOrders(String query) {

        ArrayList<Order> items = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();
        // For uncached ids, the query must select id and every column the order reader asks for.
        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0) {
            c.moveToFirst();

            do {
                // Rows are read with refresh false, so an order already cached is returned as its
                // stored object.
                items.add(getOrder(c, false));
            } while (c.moveToNext());
        }

        if (c != null)
            c.close();

        LogUtils.d(2, TAG, "searched orders. found " + items.size() + " items. query = \n" + query);
        return items;

    }

}
