/*
 * Builds every server URL from the home URL and sub-URLs held in preferences, falling back to
 * Config's defaults when nothing is stored. Each getter reads preferences again on every call, so
 * a changed stored value shows up in the next URL without rebuilding the object. API endpoints are
 * APADANA_API_URL() followed by APIManager.generateHash applied to the endpoint path, with extra
 * query parameters joined by "&". chargeBalance alone is built on the website URL instead. Config
 * creates one instance to build its two option requests.
 */
package com.obronix.android.info;

import android.content.Context;

import com.obronix.android.utils.APIManager;
import com.obronix.android.utils.PreferencesManager;

public class EndPoints {

    static private final String TAG = EndPoints.class.getCanonicalName();

    /**
     * Used only for the preference reads that supply the URL parts.
     */
    private Context mContext;

    public EndPoints(Context context) {
        this.mContext = context;
    }

    /**
     * The host of every API, system and image URL: the value Config stores under
     * APADANA_KEY_APADANA_HOME_URL.
     */
    public String APADANA_HOME_URL() {
        return PreferencesManager.getString(mContext, Config.APADANA_KEY_APADANA_HOME_URL, Config.APADANA_DEFAULT_HOME_URL);
    }

    public String WEBSITE_URL() {
        return PreferencesManager.getString(mContext, Config.APADANA_KEY_WEBSITE_URL, Config.DEFAULT_WEBSITE_URL);
    }

    public String TELEGRAM_URL() {
        return PreferencesManager.getString(mContext, Config.APADANA_KEY_TELEGRAM_URL, Config.DEFAULT_TELEGRAM_URL);
    }

    /**
     * The home URL, a slash, then the system sub-URL; with the defaults this is the home URL plus
     * /apadana.
     */
    public String APADANA_SYSTEM_URL() {
        return APADANA_HOME_URL() + "/" + PreferencesManager.getString(mContext, Config.APADANA_KEY_APADANA_SYSTEM_SUBURL, Config.APADANA_DEFAULT_SYSTEM_SUBURL);
    }

    /**
     * With the defaults this is the home URL plus /api/v1. It has no trailing slash, so
     * generateHash's result is appended directly after it.
     */
    public String APADANA_API_URL() {
        return APADANA_HOME_URL() + "/" + PreferencesManager.getString(mContext, Config.APADANA_KEY_APADANA_API_SUBURL, Config.APADANA_DEFAULT_API_SUBURL) + "/v" + Config.APADANA_API_VERSION;
    }

    /**
     * With the defaults this is the home URL plus /apadana/contents/uploads/profile_images.
     */
    public String APADANA_PROFILE_IMAGES_URL() {
        return APADANA_SYSTEM_URL() + "/" + PreferencesManager.getString(mContext, Config.APADANA_KEY_APADANA_PROFILE_IMAGES_SUBURL, Config.APADANA_DEFAULT_PROFILE_IMAGES_SUBURL);
    }

    /**
     * Passes empty options, so the URL ends in "&size=medium&".
     */
    public String getProfileImage(String memberId) {
        return getProfileImage(memberId, "");
    }

    /**
     * options is appended as given after the fixed size parameter, so it should already be in
     * "key=value&key=value" form.
     */
    public String getProfileImage(String memberId, String options) {
        return APADANA_API_URL()
                + APIManager.generateHash("/members/profile_image/" + memberId)
                + "&size=medium&" + options;
    }

    /**
     * Every value is concatenated as given, without URL encoding. The os parameter is always
     * "android", and the os argument becomes os_version.
     */
    public String getOptions(String memberId, String packageName, String deviceId, String versionCode,
                             String versionName, String os) {
        return APADANA_API_URL()
                + APIManager.generateHash("/options")
                + "&member=" + memberId
                + "&package=" + packageName
                + "&device_id=" + deviceId
                + "&version_code=" + versionCode
                + "&version_name=" + versionName
                + "&os=android&os_version=" + os;
    }

    public String doRegister() {
        return APADANA_API_URL() + APIManager.generateHash("/members/register");
    }

    public String doLogin() {
        return APADANA_API_URL() + APIManager.generateHash("/members/login");
    }

    /**
     * The account id is part of the hashed path, while the type travels as a plain query
     * parameter.
     */
    public String sendActivation(String accountId, String type) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/activate/send") + "&type=" + type;
    }

    /**
     * The activation code is part of the hashed path itself, not a query parameter.
     */
    public String doActivate(String accountId, String activationCode) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/activate/" + activationCode);
    }

    /**
     * Empty arguments still produce their parameters, for example "&email=&mobile_number="
     * followed by the type.
     */
    public String doForget(String email, String mobileNumber, String type) {
        return APADANA_API_URL() + APIManager.generateHash("/members/forget") + "&email=" + email
                + "&mobile_number=" + mobileNumber + "&type=" + type;
    }

    public String updateProfile(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/profile");
    }

    public String changePassword(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/password");
    }

    public String doLogout(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/logout");
    }

    public String deleteAccount(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/delete");
    }

    /**
     * replace is rendered as "true" or "false" by string concatenation.
     */
    public String uploadFile(String directory, boolean replace, String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/upload") + "&directory=" + directory + "&replace=" + replace + "&member=" + accountId;
    }

    /**
     * The only endpoint built on WEBSITE_URL without generateHash; its whole query string,
     * starting with "?", is written here.
     */
    public String chargeBalance(String accountId, String amount, String sessionId) {
        return WEBSITE_URL() + "/checkout?action=charge_balance&utm=app&member="+ accountId + "&amount=" + amount + "&session_id=" + sessionId;
    }

    public String calculateOrder() {
        return APADANA_API_URL() + APIManager.generateHash("/orders/calculate");
    }

    public String getOrders(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/orders");
    }

    public String addRequest(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/requests/add");
    }

    public String deleteRequest(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/requests/delete");
    }

    public String checkDiscount() {
        return APADANA_API_URL() + APIManager.generateHash("/discount/check");
    }

    public String sendMessage(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/message/send");
    }

    public String readMessages(String accountId) {
        return APADANA_API_URL() + APIManager.generateHash("/members/" + accountId + "/message/read");
    }

    /**
     * Config posts a timestamp parameter to this endpoint and reads "time" and "slides" from the
     * reply.
     */
    public String getObroNixOptions() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/options");
    }

    public String doObroNixLogin() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/login");
    }

    public String doObroNixConfirmLogin() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/login/confirm");
    }

    public String checkObroNixLogin() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/login/check");
    }

    public String getObroNixData() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/data");
    }

    /**
     * The id is written into the hashed path, so 42 gives "/obronix/course/42/like".
     */
    public String likeObroNixCourse(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/course/" + id + "/like");
    }

    public String getObroNixCourseReviews(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/course/" + id + "/reviews");
    }

    public String postObroNixCourseReview(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/course/" + id + "/review");
    }

    public String viewObroNixCourse(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/course/" + id + "/view");
    }

    public String doObroNixStoryAction(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/story/" + id + "/action");
    }

    public String startObroNixPay() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/pay/start");
    }

    public String getObroNixForumAnswers(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum/" + id + "/answers");
    }

    public String postObroNixForum() {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum");
    }

    public String viewObroNixForum(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum/" + id + "/view");
    }

    public String doObroNixForumAction(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum/" + id + "/action");
    }

    public String postObroNixForumAnswer(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum/" + id + "/answer");
    }

    /**
     * Both ids go into the path, so forum 7 and answer 3 give "/obronix/forum/7/answer/3/action".
     */
    public String doObroNixForumAnswerAction(long forum, long answer) {
        return APADANA_API_URL() + APIManager.generateHash("/obronix/forum/" + forum + "/answer/" + answer + "/action");
    }

    public String getProductsOptions() {
        return APADANA_API_URL() + APIManager.generateHash("/products/options");
    }

    public String getProductsData() {
        return APADANA_API_URL() + APIManager.generateHash("/products/data");
    }

    /**
     * Per-product endpoints use the singular "/product/" path, while the options and data
     * endpoints above use "/products/".
     */
    public String likeProduct(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/product/" + id + "/like");
    }

    public String getProductReviews(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/product/" + id + "/reviews");
    }

    public String postProductReview(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/product/" + id + "/review");
    }

    public String viewProduct(long id) {
        return APADANA_API_URL() + APIManager.generateHash("/product/" + id + "/view");
    }
}
