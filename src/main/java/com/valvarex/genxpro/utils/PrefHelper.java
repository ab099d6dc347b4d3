/*
 * Keeps the app's login profile, notification settings, current request details, trip flags and
 * map icon values in one private SharedPreferences file, so they persist between launches. Each
 * getter reads one fixed key and returns a fallback when the key is absent. Each setter writes one
 * key and calls apply(). Callers either build their own instance from a Context, or call
 * initPrefHelper once and then use getInstance. Most values are kept as strings, so callers must
 * convert numbers and coordinates themselves. Only the first-login, on-trip and social-login flags
 * are kept as booleans.
 */
package com.valvarex.genxpro.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefHelper {

    /**
     * Each constant's value is the key saved on disk, not only a name in code. Changing a value
     * later leaves data written under the old key unreachable, and the getter then returns its
     * fallback.
     */
    private final String PROVIDER_ID = "id";
    private final String FIRST_NAME = "first_name";
    private final String LAST_NAME = "last_name";
    private final String EMAIL = "email";
    private final String PICTURE = "picture";
    private final String MOBILE = "mobile";
    private final String TOKEN = "token";
    private final String DEVICE_TOKEN = "device_token";
    private final String SOCIAL_UNIQUE_ID = "social_unique_id";
    private final String IS_AVALIABLE = "is_avaliable";
    private final String PROVIDER_STATUS = "provider_status";
    private final String PUSH_NOTIFICATION_STATUS = "push_notification_status";
    private final String EMAIL_NOTIFICATION_STATUS = "email_notification_status";
    private final String IS_VERFIED = "is_verfied";
    private final String LOGIN_BY = "login_by";
    private final String REQUEST_ID = "request_id";
    private final String USER_FIRST_NAME = "user_first_name";
    private final String USER_PICTURE = "user_picture";
    private final String REQUEST_TYPE = "request_type";
    private final String S_LATITUDE = "s_latitude";
    private final String S_LONGITUDE = "s_longitude";
    private final String REQUEST_STATUS = "request_status";
    private final String D_LATITUDE = "d_latitude";
    private final String D_LONGITUDE = "d_longitude";
    private final String S_ADDRESS = "s_address";
    private final String D_ADDRESS = "d_address";
    private final String USER_RATING = "user_rating";
    private final String FIRST_TIME_LOGIN = "first_time_login";
    private final String TOTAL = "total";
    private final String NEW_PROVIDER = "new_provider";
    private final String USER_ID = "user_id";
    private final String USER_MOBILE = "user_mobile";
    private final String CURRENCY = "currency";
    /**
     * The key value is used exactly as spelled. It is a different entry from IS_AVALIABLE, so
     * setAvaiablity and setIs_Avaliable never overwrite each other.
     */
    private final String AVALIABILITY="avalibitity";
    private final String SERVICE_TYPE_NAME="service_type_name";
    private final String REQUEST_ENDED_TIME="request_ended_time";
    /**
     * Written only with putBoolean. SharedPreferences throws ClassCastException if a key is read
     * with a different type than it was written, so this key must stay with getBoolean.
     */
    private final String ONTRIP="ontirp";
    private final String SOCIAL_LOGIN = "social_login";
    private final String VECHICLE_NUMB = "vechicle_number";
    private final String USER_ICON  = "icon_for_user";
    private final String PROVIDER_ICON = "icon_for_provider";
    private final String DESTINATION_ICON  = "icon_for_destination";
    private final String LOGIN_TYPE = "login_type";


    /**
     * Fallback returned by the three icon getters when no icon is stored, used instead of the
     * empty string the other string getters return.
     */
    private String DEFAULT_ICON = "http";

    /**
     * Shared instance created by initPrefHelper. It stays null until that method runs.
     */
    private static PrefHelper helper;

    /**
     * Every accessor goes through this one handle. Getters read the in-memory copy, so a value
     * stored with apply() is visible to the next getter call at once, even before it reaches disk.
     */
    private SharedPreferences shared_prefs;

    /**
     * MODE_PRIVATE limits the file to this app. Each instance opens the same named file, so a
     * directly built instance and the shared one read and write the same entries.
     */
    public PrefHelper(Context context) {
        shared_prefs = context.getSharedPreferences("uber", Context.MODE_PRIVATE);
    }

    /**
     * Only the first call creates the instance. Later calls are ignored, even when they pass a
     * different Context.
     */
    public static void initPrefHelper(Context context) {
        if (helper == null) {
            helper = new PrefHelper(context);
        }
    }

    /**
     * Returns null unless initPrefHelper has run earlier, so calling a method on the result before
     * setup throws NullPointerException.
     */
    public static PrefHelper getInstance() {
        return helper;
    }

    /**
     * apply() updates memory at once and writes to disk in the background. A failed disk write is
     * not reported to the caller.
     */
    public void putFirstTimeLogin(boolean bool) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(FIRST_TIME_LOGIN, bool);
        editor.apply();
    }

    /**
     * Returns false until putFirstTimeLogin has been called, for example on a fresh install.
     */
    public boolean getFirstTimeLogin() {
        return shared_prefs.getBoolean(FIRST_TIME_LOGIN, false);
    }

    /**
     * Returns "" when no id is stored. Callers that test for a logged-in profile see "" rather
     * than null.
     */
    public String getId() {
        return shared_prefs.getString(PROVIDER_ID, "");
    }

    public void setId(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PROVIDER_ID, value);
        editor.apply();
    }

    public String getFirst_name() {
        return shared_prefs.getString(FIRST_NAME, "");
    }

    public void setFirst_name(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(FIRST_NAME, value);
        editor.apply();
    }
    /**
     * Before any setUserIcon call this returns DEFAULT_ICON. After setUserIcon("x") it returns
     * "x".
     */
    public String getUserIcon() {
        return shared_prefs.getString(USER_ICON, DEFAULT_ICON);
    }

    public void setUserIcon(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_ICON, value);
        editor.apply();
    }
    public String getProviderIcon() {
        return shared_prefs.getString(PROVIDER_ICON, DEFAULT_ICON);
    }

    public void setProviderIcon(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PROVIDER_ICON, value);
        editor.apply();
    }
    public String getDestinationIcon() {
        return shared_prefs.getString(DESTINATION_ICON, DEFAULT_ICON);
    }

    public void setDestinationIcon(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(DESTINATION_ICON, value);
        editor.apply();
    }
    public String getLast_name() {
        return shared_prefs.getString(LAST_NAME, "");
    }

    public void setLast_name(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(LAST_NAME, value);
        editor.apply();
    }

    public String getEmail() {
        return shared_prefs.getString(EMAIL, "");
    }

    public void setEmail(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(EMAIL, value);
        editor.apply();
    }

    public String getPicture() {
        return shared_prefs.getString(PICTURE, "");
    }

    public void setPicture(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PICTURE, value);
        editor.apply();
    }

    public String getMobile() {
        return shared_prefs.getString(MOBILE, "");
    }

    public void setMobile(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(MOBILE, value);
        editor.apply();
    }

    /**
     * Unlike the icon getters, this falls back to "", so an empty result means no token has been
     * saved.
     */
    public String getToken() {
        return shared_prefs.getString(TOKEN, "");
    }

    public void setToken(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(TOKEN, value);
        editor.apply();
    }

    public String getDeviceToken() {
        return shared_prefs.getString(DEVICE_TOKEN, "");
    }

    public void setDeviceToken(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(DEVICE_TOKEN, value);
        editor.apply();
    }

    /**
     * Stores under SOCIAL_UNIQUE_ID, which getSocial_Unique_Id reads back with "" as its fallback.
     */
    public void setSocial_Unique_id(String id)
    {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(SOCIAL_UNIQUE_ID,id);
        editor.apply();
    }

    public String getSocial_Unique_Id()
    {
        return shared_prefs.getString(SOCIAL_UNIQUE_ID,"");
    }

    public String getIs_Avaliable() {
        return shared_prefs.getString(IS_AVALIABLE, "");
    }

    public void setIs_Avaliable(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(IS_AVALIABLE, value);
        editor.apply();
    }

    public String getProvider_status() {
        return shared_prefs.getString(PROVIDER_STATUS, "");
    }

    public void setProvider_status(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PROVIDER_STATUS, value);
        editor.apply();
    }

    public String getPush_notification_status() {
        return shared_prefs.getString(PUSH_NOTIFICATION_STATUS, "");
    }

    public void setPush_notification_status(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(PUSH_NOTIFICATION_STATUS, value);
        editor.apply();
    }

    public String getEmail_notification_status() {
        return shared_prefs.getString(EMAIL_NOTIFICATION_STATUS, "");
    }

    public void setEmail_notification_status(String value) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(EMAIL_NOTIFICATION_STATUS, value);
        editor.apply();
    }
    /**
     * Stores the value as a string under the IS_VERFIED key.
     */
    public void setIs_verified(String valued){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(IS_VERFIED, valued);
        editor.apply();
    }
    /**
     * Reads the LOGIN_BY key. getLoginBy reads a separate LOGIN_TYPE key, so a value saved with
     * setLogin_by is not returned by getLoginBy, and the reverse is also true.
     */
    public String getLogin_by() {
        return shared_prefs.getString(LOGIN_BY, "");
    }

    public void setLogin_by(String login_by) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(LOGIN_BY, login_by);
        editor.apply();
    }

    /**
     * Each call overwrites the previous request id, so only one request id is kept at a time.
     */
    public void setRequest_id(String request_id){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REQUEST_ID, request_id);
        editor.apply();
    }

    public String getrequest_id(){
        return shared_prefs.getString(REQUEST_ID,"");
    }

    public String getUser_first_name() {
        return shared_prefs.getString(USER_FIRST_NAME, "");
    }

    public void setUser_first_name(String User_first_name) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_FIRST_NAME, User_first_name);
        editor.apply();
    }


    public void setUserPicture(String userPicture){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_PICTURE, userPicture);
        editor.apply();
    }

    public String getUser_picture(){
        return shared_prefs.getString(USER_PICTURE,"");
    }

    public String getRequest_type() {
        return shared_prefs.getString(REQUEST_TYPE, "");
    }

    public void setRequest_type(String request_type) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REQUEST_TYPE, request_type);
        editor.apply();
    }

    /**
     * Coordinates are kept as text, not doubles. After set_s_latitiude("12.97") the getter returns
     * "12.97", and the caller must parse it. Before any set it returns "", which
     * Double.parseDouble rejects.
     */
    public void set_s_latitiude(String s_lat){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(S_LATITUDE, s_lat);
        editor.apply();
    }

    /**
     * Reads the same S_LATITUDE key that set_s_latitiude writes.
     */
    public String gets_Latitude(){
        return shared_prefs.getString(S_LATITUDE,"");
    }

    public String getRequest_status() {
        return shared_prefs.getString(REQUEST_STATUS, "");
    }

    public void setRequest_status(String request_status) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REQUEST_STATUS, request_status);
        editor.apply();
    }
    /**
     * Destination latitude uses its own key, separate from the start point's S_LATITUDE, so both
     * points are kept at once.
     */
    public String getd_latitude() {
        return shared_prefs.getString(D_LATITUDE, "");
    }

    public void setd_latitude(String d_latitude) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(D_LATITUDE, d_latitude);
        editor.apply();
    }
    public String getd_longitude() {
        return shared_prefs.getString(D_LONGITUDE, "");
    }

    public void setd_longitude(String d_longitude) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(D_LONGITUDE, d_longitude);
        editor.apply();
    }
    /**
     * Paired with sets_longitude below through the S_LONGITUDE key, and returns "" when nothing is
     * stored.
     */
    public String gets_longitude(){
        return shared_prefs.getString(S_LONGITUDE,"");
    }

    public void sets_longitude(String s_lng){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(S_LONGITUDE, s_lng);
        editor.apply();
    }
    /**
     * Start and destination addresses use separate keys, S_ADDRESS and D_ADDRESS.
     */
    public String gets_address(){
        return shared_prefs.getString(S_ADDRESS,"");
    }

    public void sets_address(String s_address){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(S_ADDRESS, s_address);
        editor.apply();
    }

    public String getd_address(){
        return shared_prefs.getString(D_ADDRESS,"");
    }

    public void setd_address(String d_address){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(D_ADDRESS, d_address);
        editor.apply();
    }

    /**
     * The rating is stored as text. A caller passing "4.5" gets "4.5" back from getuser_rating,
     * and must convert it before doing arithmetic.
     */
    public void setuser_rating(String rating){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_RATING,rating);
        editor.apply();
    }

    public String getuser_rating(){
        return shared_prefs.getString(USER_RATING,"");
    }
    public String getTotal(){
        return shared_prefs.getString(TOTAL,"");
    }

    /**
     * The total is kept as the exact string passed in. No numeric check or formatting happens
     * here.
     */
    public void setTotal(String total){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(TOTAL, total);
        editor.apply();
    }
    public String getNewProvider(){
        return shared_prefs.getString(NEW_PROVIDER,"");
    }

    /**
     * The argument, whatever its name, is stored under NEW_PROVIDER and read back by
     * getNewProvider.
     */
    public void setNewProvider(String trip){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(NEW_PROVIDER, trip);
        editor.apply();
    }

    /**
     * Kept apart from getId, which reads PROVIDER_ID, so the two ids do not overwrite each other.
     */
    public String getUserId(){
        return shared_prefs.getString(USER_ID,"");
    }

    public void setUserId(String user_id){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_ID,user_id);
        editor.apply();
    }
    /**
     * Reads USER_MOBILE, which is a separate entry from the MOBILE key read by getMobile.
     */
    public String getUserPhone(){
        return shared_prefs.getString(USER_MOBILE,"");
    }

    public void setUserPhone(String phone){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(USER_MOBILE, phone);
        editor.apply();
    }
    public String getCurrency(){
        return shared_prefs.getString(CURRENCY,"");
    }

    public void setCurrency(String currency){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(CURRENCY, currency);
        editor.apply();
    }

    /**
     * Writes the AVALIABILITY key, which getAvability reads back with "" as its fallback.
     */
    public void setAvaiablity(String setAvaiablity){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(AVALIABILITY, setAvaiablity);
        editor.apply();
    }

    public String getAvability(){
        return shared_prefs.getString(AVALIABILITY,"");
    }


    public String getServiceTypeName(){
        return shared_prefs.getString(SERVICE_TYPE_NAME,"");
    }

    public void setServiceTypeName(String serviceTypeName){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(SERVICE_TYPE_NAME, serviceTypeName);
        editor.apply();
    }
    public String getVechicleNumb() {
        return shared_prefs.getString(VECHICLE_NUMB, "");
    }

    public void setVechicle_Numb(String vechicle_Numb) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(VECHICLE_NUMB, vechicle_Numb);
        editor.apply();
    }

    /**
     * Returns the stored string unchanged. Any time format is decided by whoever calls
     * setRequestEndedTime.
     */
    public String getRequestEndedTime(){
        return shared_prefs.getString(REQUEST_ENDED_TIME,"");
    }

    public void setRequestEndedTime(String totalTime){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(REQUEST_ENDED_TIME, totalTime);
        editor.apply();
    }

    /**
     * Stored as a boolean, so getonTrip returns false both when nothing is stored and after
     * setonTrip(false).
     */
    public void setonTrip(boolean trip){
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(ONTRIP, trip);
        editor.apply();
    }

    public boolean getonTrip(){
        return shared_prefs.getBoolean(ONTRIP,false);
    }

    /**
     * A boolean flag, separate from the string keys read by getLogin_by and getLoginBy.
     */
    public boolean getSocialLogin() {
        return shared_prefs.getBoolean(SOCIAL_LOGIN, false);
    }

    public void setSocialLogin(boolean login) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putBoolean(SOCIAL_LOGIN, login);
        editor.apply();
    }
    /**
     * Returns what setLoginBy stored, which is "true" or "false", or "" if setLoginBy has never
     * been called.
     */
    public String getLoginBy() {
        return shared_prefs.getString(LOGIN_TYPE, "");
    }

    /**
     * String.valueOf turns the boolean into text, so setLoginBy(true) stores "true" under
     * LOGIN_TYPE, and getLoginBy returns that string rather than a boolean.
     */
    public void setLoginBy(boolean login) {
        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString(LOGIN_TYPE, String.valueOf(login));
        editor.apply();
    }
}
