/*
 * Static helpers that post form parameters to a caller-supplied URL through RequestUtils.postForm
 * and reduce each reply to a result code string. Each method builds a list of name/value pairs,
 * most with an "operation" field naming the server action, sends it, and parses the reply in one
 * of three ways: as JSON with an integer "code", as comma-separated text with brackets removed, or
 * as text split on a bracket-tab-bracket separator. A failed request gives a null result, while
 * the two register methods throw when the reply has too few parts or a non-zero code. No state is
 * kept between calls.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {

    /**
     * Returns the reply's "code" as a decimal string, so {"code":0} gives "0". Returns null for a
     * null url, a failed request, a reply that is not JSON, or a reply without "code".
     */
    public static String cancelConfirmMsg(String url, String pgId) {
        System.out.println("url=" + url);
        System.out.println("pgID=" + pgId);

        String retMsg;
        // A null url returns null before any request is made, which is the same value a failed
        // request gives.
        if (url == null) {
            return null;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("operation", "cancel_confirm_msg"));
        parameters.add(new BasicNameValuePair("pg_id", pgId));

        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else {
            System.out.println("retMsg=" + retMsg);

            // parsing result
            String nretCode = null;
            try {
                JSONObject retObject = new JSONObject(retMsg);
                if(retObject.has("code")) {
                    // getInt throws JSONException when "code" is not numeric, and the catch below
                    // turns that into null.
                    nretCode = String.valueOf(retObject.getInt("code"));
                }
                else {
                    nretCode = null;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                nretCode = null;
            }

            return nretCode;
        }
    }

    /**
     * Sends no "operation" field. The reply loses its brackets and is split on commas, so "[0,ok]"
     * gives "0". Fewer than two parts gives "-1"; a null url or failed request gives null.
     */
    public static String confirmOtp(String url, String sn, String tr_no, String otp) {
        String retCode;
        String retMsg;
        if (url == null) {
            return null;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("sn", sn));
        parameters.add(new BasicNameValuePair("tr_no", tr_no));
        parameters.add(new BasicNameValuePair("otp", otp));

        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            retCode = null;
        }
        else {
            // parsing result
            String[] result = retMsg.replace("[", "").replace("]", "").split(",");
            if(result != null && result.length >= 2) {
                retCode = result[0];

                // Non-zero codes are logged with the message but still returned, not thrown.
                if(!retCode.equals("0")) {
                    System.out.println("return code=" + retCode);
                    System.out.println("msg=" + result[1]);
                }
            }
            else {
                System.out.println("response error");
                retCode = "-1";
            }
        }

        return retCode;
    }

    /**
     * Same result rules as confirmOtp, but parts are separated by the literal sequence "[", tab,
     * "]", so "0[\t]ok" gives "0". A reply without that separator is one part and yields "-1".
     */
    public static String validateOtp(String url, String acct, String sn, String tr_no, String otp) {
        String retCode;
        String retMsg;
        if (url == null) {
            return null;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("operation", "validateotp"));
        parameters.add(new BasicNameValuePair("acct", acct));
        parameters.add(new BasicNameValuePair("sn", sn));
        parameters.add(new BasicNameValuePair("tr_no", tr_no));
        parameters.add(new BasicNameValuePair("otp", otp));

        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            retCode = null;
        }
        else {
            // parsing result
            String[] result = retMsg.split("\\[\t\\]");
            if(result != null && result.length >= 2) {
                retCode = result[0];

                if(!retCode.equals("0")) {
                    System.out.println("return code=" + retCode);
                    System.out.println("msg=" + result[1]);
                }
            }
            else {
                System.out.println("response error");
                retCode = "-1";
            }
        }

        return retCode;
    }

    /**
     * Parses the reply like cancelConfirmMsg. latestPushId is sent only when include_pushid is
     * true and the id is non-empty, so a null or empty id is left out.
     */
    public static String receiveConfirmMsg(String url, String sig, String otp, String pgId, String latestPushId, boolean include_pushid) {
        String retMsg;
        if (url == null) {
            return null;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("operation", "receive_confirm_msg"));
        parameters.add(new BasicNameValuePair("sig", sig));
        parameters.add(new BasicNameValuePair("otp", otp));
        parameters.add(new BasicNameValuePair("pg_id", pgId));

        if(include_pushid && (latestPushId != null && latestPushId.length() > 0))
            parameters.add(new BasicNameValuePair("latestPushId", latestPushId));

        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            return null;
        }
        else {
            // parsing result
            String nretCode = null;
            try {
                JSONObject retObject = new JSONObject(retMsg);
                if(retObject.has("code")){
                    nretCode = String.valueOf(retObject.getInt("code"));
                }
                else{
                    nretCode = null;
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                nretCode = null;
            }

            return nretCode;
        }

    }

    /**
     * Has no null check on url. Each bracket becomes a space and the text is split on
     * space-tab-space, so "0]\t[ok" becomes "0 \t ok" and yields "0". A leading bracket stays in
     * the code as a space.
     */
    public static String registerPush(String acct, String url, String token, String pushId, String mCode, String ps_accountid) throws Exception{
        String retCode;
        String retMsg;

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("operation", "register_push"));
        parameters.add(new BasicNameValuePair("acct", acct));
        parameters.add(new BasicNameValuePair("token_num", token));
        parameters.add(new BasicNameValuePair("push_id", pushId));
        parameters.add(new BasicNameValuePair("m_code", mCode));
        parameters.add(new BasicNameValuePair("mobile_type", "1"));
        parameters.add(new BasicNameValuePair("ps_account_id", ps_accountid));

        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            retCode = null;
        }
        else {
            System.out.println("retMsg=" + retMsg);

            // parsing result
            String[] result = retMsg.replace('[', ' ').replace(']', ' ').split(" \t ");
            // split never returns null, so this branch runs only for one-part replies, and the
            // exception message is that whole part.
            if(result == null || result.length < 2) {
                System.out.println("response error");

                throw  new Exception(result[0]);
            }

            retCode = result[0];

            // A non-zero code is thrown as the exception message, so callers read it through
            // getMessage().
            if(!retCode.equals("0")) {
                System.out.println("return code=" + retCode);

                throw  new Exception(result[0]);
            }
        }

        return retCode;
    }

    /**
     * Sends opacct as both "opacct" and "acct", and fixes count, expire_time, key_use and flag at
     * "0". The reply is split like validateOtp's and checked like registerPush's: "0" is returned,
     * any other code is thrown, and a failed request gives null.
     */
    public static String registerToken(String url, String opacct, String oppwd, String token, String mCode, String encnonce) throws Exception{
        String retCode;
        String retMsg;


        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("operation", "register_token"));
        parameters.add(new BasicNameValuePair("opacct", opacct));
        parameters.add(new BasicNameValuePair("oppwd", oppwd));
        parameters.add(new BasicNameValuePair("acct", opacct));
        parameters.add(new BasicNameValuePair("token_num", token));
        parameters.add(new BasicNameValuePair("m_code", mCode));
        parameters.add(new BasicNameValuePair("count", "0"));
        parameters.add(new BasicNameValuePair("expire_time", "0"));
        parameters.add(new BasicNameValuePair("encnonce", encnonce));
        parameters.add(new BasicNameValuePair("key_use", "0"));
        parameters.add(new BasicNameValuePair("flag", "0"));


        retMsg = RequestUtils.postForm(parameters, url);

        if(retMsg == null) {
            System.out.println("sendHttpRequest failed");
            retCode = null;
        }
        else {
            System.out.println("retMsg=" + retMsg);

            // parsing result
            String[] result = retMsg.split("\\[\t\\]");
            if(result == null || result.length < 2) {
                System.out.println("response error");

                throw  new Exception(result[0]);
            }

            retCode = result[0];

            if(!retCode.equals("0")) {
                System.out.println("return code=" + retCode);

                throw  new Exception(result[0]);
            }
        }

        return retCode;
    }

}
