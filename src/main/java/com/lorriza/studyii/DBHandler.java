/*
 * Sends requests to a remote server's pages and returns each response body as a single string.
 * Each public request method builds either a query URL or a form body by concatenating a host, a
 * page path and parameters, and passes it to DownloadXml (GET) or DownloadXmlPost (POST). Both
 * helpers run the URL, and for POST the body, through encoder before sending. Most failures inside
 * their try blocks come back as an empty string instead of an exception, so callers only ever
 * handle text. Nothing is stored between calls; the two timeout constants are the only shared
 * values.
 */
package com.lorriza.studyii;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DBHandler {

    /**
     * Connect timeout in milliseconds (10000 = 10 s) that the short DownloadXml and
     * DownloadXmlPost overloads pass on, so most request methods use it.
     */
    private static final int HTTP_TIMEOUT_MILS = 10000;
    /**
     * Shorter 3000 ms (3 s) timeout used only by the methods ending in Q, so those lookups give up
     * sooner when the server is unreachable.
     */
    private static final int HTTP_TIMEOUT_MILS_Q = 3000;

    /**
     * Every member is static, so an instance carries no state and is not needed to make requests.
     */
    public DBHandler() {

    }

    // Percent-encodes only spaces, parentheses and apostrophes; everything else is passed through.
    public static String encoder(String str){
        // Example: "a b(c)'" becomes "a%20b%28c%29%27". Because '&', '=', '?' and '%' are copied
        // through, the whole URL can be passed in without breaking its structure, and sequences
        // that callers already percent-encoded (such as the %27 handled in InsertScheduleWithDate)
        // survive unchanged. A value containing a literal '&' or '=' is still read by the server
        // as a parameter separator.
        StringBuffer sb = new StringBuffer();
        // Walks UTF-16 chars one at a time; any character other than the four listed, including
        // non-ASCII text, is appended exactly as it was.
        for(int i=0; i<str.length(); i++){
            char c = str.charAt(i);
            switch(c){
                case ' ':
                    sb.append("%20");
                    break;
                case '(':
                    sb.append("%28");
                    break;
                case ')':
                    sb.append("%29");
                    break;
                case '\'':
                    sb.append("%27");
                    break;
                default:
                    sb.append(str.charAt(i));
                    break;
            }
        }

        return sb.toString();
    }

    /**
     * GET with the default 10 s connect timeout.
     */
    private static String DownloadXml(String URL) {
        return DownloadXml(URL, HTTP_TIMEOUT_MILS);
    }

    /**
     * POST with HTTP_TIMEOUT_MILS passed as the timeout argument.
     */
    private static String DownloadXmlPost(String URL, String params) {
        return DownloadXmlPost(URL, params, HTTP_TIMEOUT_MILS);
    }

    /**
     * Returns the response body only when the status is 200; every other status and any exception
     * inside the try give "". The result keeps one "\n" per line read, including after the last
     * line.
     */
    private static String DownloadXml(String URL, int Timeout) {
        String tag = "";
        // Runs before the try block; inputs here come from string concatenation, which yields
        // "null" rather than a null reference, so str.length() in encoder has a non-null string to
        // read.
        URL = encoder(URL);

        try{
            URL url = new URL(URL);

            HttpURLConnection httpCon = null;
            // The cast only succeeds for http and https URLs; any other scheme throws
            // ClassCastException, which the catch turns into "".
            httpCon = (HttpURLConnection)url.openConnection();
            if(httpCon != null){
                // Timeout bounds only how long establishing the connection may take.
                httpCon.setConnectTimeout(Timeout);

                // Turns off caches so each call reaches the server, which matters for the polling
                // methods that ask for content newer than a known ID.
                httpCon.setUseCaches(false);

                // getResponseCode sends the request and reads the status line; a non-200 reply
                // skips reading and leaves tag as "", but the connection is still disconnected
                // below.
                if(httpCon.getResponseCode() == HttpURLConnection.HTTP_OK){
                    // InputStreamReader with no charset decodes the body with the platform default
                    // charset.
                    BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
                    while(true){
                        String readStr = in.readLine();
                        if(readStr == null){
                            break;
                        }
                        // readLine drops "\r\n" or "\n", and this re-adds a single "\n", so a body
                        // "ok" comes back as "ok\n" and "a\r\nb" as "a\nb\n".
                        tag += (readStr +"\n");
                    }
                    in.close();
                }

                httpCon.disconnect();
            }

        }catch(Exception ex){
            // Discards any partially read text, so callers cannot tell a failed request from a 200
            // reply with an empty body.
            tag = "";
        }

        return tag;
    }

    /**
     * Sends params as an application/x-www-form-urlencoded body and returns the trimmed reply
     * text, or "" on any exception inside the try.
     */
    private static String DownloadXmlPost(String URL, String params, int Timeout) {
        URL = encoder(URL);
        // The body goes through the same encoder as the URL: spaces, parentheses and apostrophes
        // become %20, %28, %29 and %27, while '&' and '=' stay as field separators.
        params = encoder(params);
        String res = "";
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(URL);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");
            // setDoOutput(true) must precede getOutputStream; without it HttpURLConnection refuses
            // to open the output stream and the catch returns "".
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            // Encoded as UTF-8, so any non-ASCII text that encoder passed through is sent as its
            // UTF-8 bytes.
            os.write(params.getBytes("UTF-8"));
            os.flush();
            os.close();
            // Reading the input stream completes the request; for an error status (400 and above)
            // HttpURLConnection throws IOException here, which ends in "".
            InputStream is = urlConnection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
            StringBuffer strBuff = new StringBuffer();

            String line = null;
            while ((line = rd.readLine()) != null) {
                // Lines are joined with "\n" as in DownloadXml; the trim below then strips the
                // final one.
                strBuff.append(line  + "\n");
            }
            rd.close();

            res = strBuff.toString();

            // POST results are trimmed while GET results are not: a body "ok" returns "ok" here
            // but "ok\n" from DownloadXml.
            res = res.trim();

            if (urlConnection != null)
                urlConnection.disconnect();

        } catch (Exception ex) {
            // Any partial body is dropped and the connection released if it was opened, so no
            // half-read connection is left behind.
            res = "";
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return res;
    }

    public static String makeHTMLgetShortURL(String Host, int type, String dir, String fname, int cid, int iid, int sid) {
        // Only the literal sequence "../../" triggers the substitution; for example fname
        // "../../x" with cid 42 becomes "np42" before it is used in both the long URL and the
        // fname parameter.
        if (fname.contains("../../")) // Replace file names that try to climb directories.
            fname = "np" + cid;

        String longURL = Host + dir + "/" + fname + ".cshtml";
        // The long URL is embedded as the lu value without escaping, so the ':' and '/' in it
        // reach the server as-is. The returned short URL carries DownloadXml's trailing "\n".
        String shortURL = DownloadXml(Host + "/mhgsu.cshtml?lu=" + longURL + "&dir=" + dir + "&ct=" + type + "&fname=" + fname + "&cid=" + cid + "&iid=" + iid + "&sid=" + sid);
        return shortURL;
    }

    /**
     * All selects the list form with no date filter; otherwise the request adds dt=sdate and sends
     * usertype under the name cid. The key is sent as key, not k.
     */
    public static String SelectFeedbackWithSecurity(String Host, int instituteid, boolean All, int num, String sdate, int usertype, String key) {
        String strXML = "";
        String URL = "";

        if (All) {
            URL = Host + "/slxco.cshtml?type=9100&iid=" + instituteid + "&num=" + num + "&key=" + key;
        } else {
            URL = Host + "/slxco.cshtml?type=9101&iid=" + instituteid + "&num=" + num + "&dt=" + sdate + "&cid=" + usertype + "&key=" + key;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }


    /**
     * Same branching as SelectFeedbackWithSecurity, but keyed by manager ID (mid) instead of
     * institute ID (iid).
     */
    public static String SelectFeedbackByManagerWithSecurity(String Host, int managerid, boolean All, int num, String sdate, int usertype, String key) {
        String strXML = "";
        String URL = "";

        if (All) {
            URL = Host + "/slxco.cshtml?type=91100&mid=" + managerid + "&num=" + num + "&key=" + key;
        } else {
            URL = Host + "/slxco.cshtml?type=91101&mid=" + managerid + "&num=" + num + "&dt=" + sdate + "&cid=" + usertype + "&key=" + key;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Only usertype 1 and 3 issue a request, each with its own pair of types chosen by All; any
     * other usertype returns "" without contacting the server.
     */
    public static String SelectInstitutesInfoData(String Host, int instituteid, boolean All, String key, int usertype) {
        String strXML = "";
        String URL = "";
        if (usertype == 1) {
            if (All) {
                URL = Host + "/slxco.cshtml?type=411&iid=" + instituteid + "&k=" + key;
            } else {
                URL = Host + "/slxco.cshtml?type=412&iid=" + instituteid + "&k=" + key;
            }
            strXML = DownloadXml(URL);
        } else if (usertype == 3) {
            if (All) {
                URL = Host + "/slxco.cshtml?type=4111&iid=" + instituteid + "&k=" + key;
            } else {
                URL = Host + "/slxco.cshtml?type=4112&iid=" + instituteid + "&k=" + key;
            }
            strXML = DownloadXml(URL);
        }
        return strXML;
    }

    /**
     * Like SelectInstitutesInfoData without the All switch: usertype 1 or 3 pick the type, and any
     * other value returns "" with no request.
     */
    public static String SelectInstitutesInfoDataForAttendance(String Host, int instituteid, String key, int usertype) {
        String strXML = "";
        String URL = "";

        if (usertype == 1) {
            URL = Host + "/slxco.cshtml?type=511&iid=" + instituteid + "&k=" + key;
            strXML = DownloadXml(URL);
        } else if (usertype == 3) {
            URL = Host + "/slxco.cshtml?type=5111&iid=" + instituteid + "&k=" + key;
            strXML = DownloadXml(URL);
        }
        return strXML;
    }

    /**
     * A single GET by institute ID and key, returned unparsed.
     */
    public static String SelectInstitutesStudentCountList(String Host, int instituteid, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=9111&iid=" + instituteid + "&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Only usertype 1 sends a request; usertype 3 and every other value return "".
     */
    public static String SelectDivisionInfoByInstitute(String Host, int instituteid, int usertype) {
        String strXML = "";
        String URL = "";

        if (usertype == 1) {
            URL = Host + "/slxco.cshtml?type=13&iid=" + instituteid;
            strXML = DownloadXml(URL);
        } else if (usertype == 3) {
            strXML = "";
        }
        return strXML;
    }

    /**
     * The reverse of SelectDivisionInfoByInstitute: only usertype 3 queries by manager ID, and
     * every other value returns "".
     */
    public static String SelectDivisionInfoByManager(String Host, int managerid, int usertype) {
        String strXML = "";
        String URL = "";

        if (usertype == 3) {
            URL = Host + "/slxco.cshtml?type=113&mid=" + managerid;
            strXML = DownloadXml(URL);
        } else {
            strXML = "";
        }

        return strXML;
    }

    /**
     * Goes through the one-argument DownloadXml, so the 10 s HTTP_TIMEOUT_MILS connect timeout
     * applies to this lookup.
     */
    public static String SelectInstituteInfoByManagerKey(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=114&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Builds exactly the same URL as SelectInstituteInfoByManagerKey; the only difference is the 3
     * s HTTP_TIMEOUT_MILS_Q connect timeout.
     */
    public static String SelectInstituteInfoByManagerKeyQ(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=114&k=" + key;
        strXML = DownloadXml(URL, HTTP_TIMEOUT_MILS_Q);
        return strXML;
    }

    /**
     * Looks up institute info by key with the 10 s default connect timeout.
     */
    public static String SelectInstituteInfoByKey(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=14&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same URL as SelectInstituteInfoByKey, sent with the 3 s timeout.
     */
    public static String SelectInstituteInfoByKeyQ(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=14&k=" + key;
        strXML = DownloadXml(URL, HTTP_TIMEOUT_MILS_Q);
        return strXML;
    }

    /**
     * The request carries only the institute ID.
     */
    public static String SelectInstituteInfoOnlyByID(String Host, int instituteid, int nln_login) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=1441&iid=" + instituteid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Student lookup by key with the 10 s connect timeout.
     */
    public static String SelectStudentInfoByKey(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=10&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same URL as SelectStudentInfoByKey, sent with the 3 s timeout.
     */
    public static String SelectStudentInfoByKeyQ(String Host, String key, int timeout) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=10&k=" + key;
        strXML = DownloadXml(URL, HTTP_TIMEOUT_MILS_Q);
        return strXML;
    }

    /**
     * Apostrophes are removed from the name and birthday because both are wrapped in single quotes
     * inside val. Example: name "O'Neil", division 3 yields val='ONeil', '<birthday>', '3', which
     * encoder sends with %27 for each quote and %20 for each space.
     */
    public static String InsertStudent(String Host, String StudentName, String Birthday, int DivisionID, int InstituteID) {
        String strXML = "";
        String URL = "";
        StudentName = StudentName.replace("'", "");
        Birthday = Birthday.replace("'", "");
        URL = Host + "/exif.cshtml?type=400&iid=" + InstituteID + "&val='" + StudentName + "', '" + Birthday + "', '" + DivisionID + "'";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the student ID and key as a delete request under type 0.
     */
    public static String DeleteStudentWithKey(String Host, int StudentID, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=0&sid=" + StudentID + "&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Differs from DeleteStudentWithKey by type 90 and an added did parameter naming the division.
     */
    public static String DeleteStudentWithKeySingle(String Host, int StudentID, String key, int divisionid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=90&sid=" + StudentID + "&k=" + key + "&did=" + divisionid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The name travels as a plain parameter after its apostrophes are stripped; the division and
     * student IDs go along unchanged.
     */
    public static String UpdateStudent(String Host, String StudentName, int DivisionID, int StudentID) {
        String strXML = "";
        String URL = "";
        StudentName = StudentName.replace("'", "");
        URL = Host + "/exuf.cshtml?type=4&name=" + StudentName + "&did=" + DivisionID + "&sid=" + StudentID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as UpdateStudent but sends only the name and student ID under type 494.
     */
    public static String UpdateStudentName(String Host, String StudentName, int StudentID) {
        String strXML = "";
        String URL = "";
        StudentName = StudentName.replace("'", "");
        URL = Host + "/exuf.cshtml?type=494&name=" + StudentName + "&sid=" + StudentID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends both the old (did) and new (ndid) division IDs for the student.
     */
    public static String UpdateStudentDivision(String Host, int olddid, int newdid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=49&did=" + olddid + "&ndid=" + newdid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Unlike UpdateStudentDivision, sends only the new division and student through the insert
     * page, with no old division ID.
     */
    public static String AddStudentNewDivision(String Host, int newdid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=49&ndid=" + newdid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * usertype is sent under the name ct and kid as-is.
     */
    public static String DeleteContentWithSecurity(String Host, int contentid, int usertype, int kid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=1&cid=" + contentid + "&ct=" + usertype + "&kid=" + kid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The new count is computed on the client: 41 is sent as vc=42. The parentheses make the
     * addition numeric before concatenation; without them the URL would read vc=411. At
     * Integer.MAX_VALUE the sum wraps to a negative number.
     */
    public static String UpdateContentViewCount(String Host, int contentviewcount, int contentid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=2&vc=" + (contentviewcount + 1 )+ "&cid=" + contentid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same increment and parameters as UpdateContentViewCount, sent with type 22.
     */
    public static String UpdateContentViewCountOnly(String Host, int contentviewcount, int contentid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=22&vc=" + (contentviewcount + 1 )+ "&cid=" + contentid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the student ID under type 3.
     */
    public static String SetStudentReadflag(String Host, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=3&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The literal "&dt= " puts a space before the date; encoder turns it into %20, so the server
     * receives dt with a leading space. The did argument is not part of the URL.
     */
    public static String ResetStudentReadflag(String Host, String dt, int did, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=5&sid=" + sid + "&dt= " + dt + "";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same URL shape as ResetStudentReadflag but with a multi-student string in msid; its spaces
     * are also encoded to %20.
     */
    public static String ResetMultiStudentReadflag(String Host, String dt, int did, String msid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=6&msid=" + msid + "&dt= " + dt + "";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * post == 0 selects type 7; every other value, including negatives, selects type 8.
     */
    public static String DecreaseStudentContentsCount(String Host, int sid, int post) {
        String strXML = "";
        String URL = "";
        if (post == 0)
            URL = Host + "/exuf.cshtml?type=7&sid=" + sid;
        else
            URL = Host + "/exuf.cshtml?type=8&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the student ID under type 88.
     */
    public static String ResetStudentSaveCount(String Host, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=88&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The no=16 value is fixed for every call; only the institute ID varies.
     */
    public static String UpdateCache(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=8800&no=16&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * POSTs to pexuf with the title stripped of apostrophes; fileName is sent as fn exactly as
     * given and savecontentflag as more.
     */
    public static String UpdateContentWithPic(String Host, String Title, String fileName, int contentid, int instituteId, int savecontentflag) {
        String strXML = "";
        String URL = "";
        Title = Title.replace("'", "");
        URL = Host + "/pexuf.cshtml";
        String post = "type=1109&title=" + Title + "&fn=" + fileName + "&cid=" + contentid + "&iid=" + instituteId + "&more=" + savecontentflag;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Same as UpdateContentWithPic without the fn and more fields, under type 110.
     */
    public static String UpdateContentWithoutPic(String Host, String Title, int contentid, int instituteId) {
        String strXML = "";
        String URL = "";
        Title = Title.replace("'", "");
        URL = Host + "/pexuf.cshtml";
        String post = "type=110&title=" + Title + "&cid=" + contentid + "&iid=" + instituteId;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Three body shapes: pushflag 0 with type 2 uses 11049 and adds managerID, instituteID,
     * studentID and no=16; pushflag 0 with any other type uses 1049 with managerID only; any
     * nonzero pushflag uses 11404, sets the seventh quoted value to '1' instead of '0', moves the
     * attachment out of val into atc and sends no managerID.
     */
    public static String InsertContent(String Host, int StudentID, int InstituteID, int DivisionID, String Title, String Body,
                                       String addDate, int type, int savecontentflag, int pushflag,
                                       String attatchment, int managerID) {
        String strXML = "";
        String URL = "";
        // Only Title has its apostrophes removed; Body and attatchment are inserted into the
        // quoted list as passed, and encoder turns any quotes left in them into %27.
        Title = Title.replace("'", "");
        URL = Host + "/pexif.cshtml";
        String post = "";
        if (pushflag == 0) {
            if (type == 2)
                post = "type=11049&val='" + StudentID + "', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','0','" + type + "','" + savecontentflag + "','" + attatchment + "'&managerID=" + managerID + "&instituteID=" + InstituteID + "&studentID=" + StudentID + "&no=16";
            else
                post = "type=1049&val='" + StudentID + "', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','0','" + type + "','" + savecontentflag + "','" + attatchment + "'&managerID=" + managerID;
        } else
            post = "type=11404&val='" + StudentID + "', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','1','" + type + "','" + savecontentflag + "'&atc=" + attatchment;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * StudentID is a string sent as msid; val starts with "', '" so it has no leading student
     * value, unlike InsertContent where the student ID is the first quoted item.
     */
    public static String InsertMultipleContent(String Host, String StudentID, int InstituteID, int DivisionID, String Title, String Body,
                                       String addDate, int type, int savecontentflag,
                                       String attatchment, int managerID) {
        String strXML = "";
        String URL = "";
        Title = Title.replace("'", "");
        URL = Host + "/pexif.cshtml";
        String post = "";
        post = "type=1059&msid=" + StudentID + "&val=', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','0','" + type + "','" + savecontentflag + "','" + attatchment + "'&managerID=" + managerID;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Same fields as the pushflag 0 form of InsertContent but under type 801049, with an extra '0'
     * placed before the attachment inside val.
     */
    public static String InsertContentSave(String Host, int StudentID, int InstituteID, int DivisionID, String Title, String Body,
                                           String addDate, int type, int savecontentflag, String attatchment, int managerID) {
        String strXML = "";
        String URL = "";
        Title = Title.replace("'", "");
        URL = Host + "/pexif.cshtml";
        String post = "";
        post = "type=801049&val='" + StudentID + "', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','0','" + type + "','" + savecontentflag + "', '0', '" + attatchment + "'&managerID=" + managerID;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Combines the msid form of InsertMultipleContent with the extra '0' slot of
     * InsertContentSave, under type 801059.
     */
    public static String InsertMultipleContentSave(String Host, String StudentID, int InstituteID, int DivisionID, String Title, String Body,
                                           String addDate, int type, int savecontentflag, String attatchment, int managerID) {
        String strXML = "";
        String URL = "";
        Title = Title.replace("'", "");
        URL = Host + "/pexif.cshtml";
        String post = "";
        post = "type=801059&msid=" + StudentID + "&val=', '" + InstituteID + "', '" + DivisionID + "', '" + Title + "','" + Body + "','" + addDate + "','0','" + type + "','" + savecontentflag + "', '0', '" + attatchment + "'&managerID=" + managerID;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * The new name is stripped of apostrophes and sent as a plain parameter with the division ID.
     */
    public static String UpdateDivisionInfo(String Host, String name, int did) {
        String strXML = "";
        String URL = "";
        name = name.replace("'", "");
        URL = Host + "/exuf.cshtml?type=11&name=" + name + "&did=" + did;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads writing history by institute; no sets how the page is selected.
     */
    public static String SelectWritingHistory(String Host, int no, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=30&no=" + no + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as SelectWritingHistory but identifies the caller by key (k) instead of iid.
     */
    public static String SelectWritingHistoryByManagerKey(String Host, int no, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=300&no=" + no + "&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Name then institute ID go inside single quotes in val, so the name is stripped of
     * apostrophes first.
     */
    public static String InsertDivision(String Host, String name, int iid) {
        String strXML = "";
        String URL = "";
        name = name.replace("'", "");
        URL = Host + "/exif.cshtml?type=1&val='" + name + "', '" + iid + "'";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The division name dn is sent without stripping; encoder still converts its spaces and
     * quotes.
     */
    public static String SelectDivisionIDByName(String Host, int iid, String dn) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=1&iid=" + iid + "&dn=" + dn;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * All asks for the list for the institute and student; otherwise the request adds
     * cid=contentid as a content ID reference under type 6005.
     */
    public static String SelectBulletinListContentsByInstitute(String Host, int no, int instituteid, boolean All, int contentid, int sid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=6004&no=" + no + "&iid=" + instituteid + "&sid=" + sid;
        } else {
            URL = Host + "/slxco.cshtml?type=6005&no=" + no + "&iid=" + instituteid + "&cid=" + contentid + "&sid=" + sid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The scid argument is sent under the name iid; All again chooses between the plain list and
     * the cid-qualified form.
     */
    public static String SelectBulletinListContentsByInstituteWithSave(String Host, int no, int scid, boolean All, int contentid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=80004&no=" + no + "&iid=" + scid;
        } else {
            URL = Host + "/slxco.cshtml?type=80005&no=" + no + "&iid=" + scid + "&cid=" + contentid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same shape as SelectBulletinListContentsByInstitute, with types 6024 and 6025.
     */
    public static String SelectMenuListContentsByInstitute(String Host, int no, int instituteid, boolean All, int contentid, int sid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=6024&no=" + no + "&iid=" + instituteid + "&sid=" + sid;
        } else {
            URL = Host + "/slxco.cshtml?type=6025&no=" + no + "&iid=" + instituteid + "&cid=" + contentid + "&sid=" + sid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same shape as SelectBulletinListContentsByInstituteWithSave, with scid sent as iid under
     * types 80024 and 80025.
     */
    public static String SelectMenuListContentsByInstituteWithSave(String Host, int no, int scid, boolean All, int contentid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=80024&no=" + no + "&iid=" + scid;
        } else {
            URL = Host + "/slxco.cshtml?type=80025&no=" + no + "&iid=" + scid + "&cid=" + contentid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Keyed by student ID (sid); All drops cid, otherwise cid is added under type 3333.
     */
    public static String SelectBulletinListContentsByDivision(String Host, int no, int studentid, boolean All, int contentid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=2222&no=" + no + "&sid=" + studentid;
        } else {
            URL = Host + "/slxco.cshtml?type=3333&no=" + no + "&sid=" + studentid + "&cid=" + contentid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Here scid is sent as did; All chooses between 80002 and the cid-qualified 80003.
     */
    public static String SelectBulletinListContentsByDivisionWithSave(String Host, int no, int scid, boolean All, int contentid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=80002&no=" + no + "&did=" + scid;
        } else {
            URL = Host + "/slxco.cshtml?type=80003&no=" + no + "&did=" + scid + "&cid=" + contentid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * All chooses type 0 (no cid); otherwise type 1 adds cid.
     */
    public static String SelectContents(String Host, int no, int sid, boolean All, int cid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=0&no=" + no + "&sid=" + sid;
        } else {
            URL = Host + "/slxco.cshtml?type=1&no=" + no + "&sid=" + sid + "&cid=" + cid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same branching as SelectContents under types 80000 and 80001.
     */
    public static String SelectContentsWithSave(String Host, int no, int sid, boolean All, int cid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=80000&no=" + no + "&sid=" + sid;
        } else {
            URL = Host + "/slxco.cshtml?type=80001&no=" + no + "&sid=" + sid + "&cid=" + cid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends maxcid as cid so the server can be asked for content relative to the highest ID the
     * client holds.
     */
    public static String SelectUpdatedContents(String Host, int sid, int maxcid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=6&sid=" + sid + "&cid=" + maxcid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same polling pattern as SelectUpdatedContents, keyed by institute.
     */
    public static String SelectUpdatedBulletinListContentsByInstitute(String Host, int iid, int maxcid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=8&iid=" + iid + "&cid=" + maxcid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same polling pattern, keyed by student under type 7777.
     */
    public static String SelectUpdatedBulletinListContentsByDivision(String Host, int sid, int maxcid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=7777&sid=" + sid + "&cid=" + maxcid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Returns the raw response text; any ID in it must be parsed by the caller, and on failure the
     * text is "".
     */
    public static String GetStudentIDByKey(String Host, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=2&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Single-value query on ssls keyed by student ID; the result keeps DownloadXml's trailing
     * "\n".
     */
    public static String MaxContentIDByStudentID(String Host, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=3&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same query shape as MaxContentIDByStudentID, keyed by division ID under type 4.
     */
    public static String MaxContentIDByDivisionID(String Host, int did) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=4&did=" + did;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same query shape, keyed by institute ID under type 5.
     */
    public static String MaxContentIDByInstituteID(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=5&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same query shape, keyed by institute ID under type 520.
     */
    public static String MaxMenuIDByInstituteID(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=520&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Plain GET with no parameters; the returned text ends with "\n" when the request succeeds.
     */
    public static String GetTimeFromServer(String Host) {
        String strXML = "";
        String URL = "";
        URL = Host + "/gettime.cshtml";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The key is stripped of apostrophes before being sent with the student, division and
     * institute IDs.
     */
    public static String InsertPushItem(String Host, String key, int studentID, int divisinID, int instituteID) {
        String strXML = "";
        String URL = "";
        key = key.replace("'", "");
        URL = Host + "/exif.cshtml?type=313&key=" + key + "&sid=" + studentID + "&did=" + divisinID + "&iid=" + instituteID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Both keys are sent as given, without removing apostrophes.
     */
    public static String SwitchPushKeys(String Host, String oldkey, String newkey) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=1222&old_key=" + oldkey + "&new_key=" + newkey;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the key under type 3.
     */
    public static String DeletePushItem(String Host, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=3&k=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as DeletePushItem plus a student ID, under type 103.
     */
    public static String DeletePushItemWithSpecific(String Host, String key, int studentID) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=103&k=" + key + "&sid=" + studentID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads push items for one student under type 20.
     */
    public static String SelectPushItemsByStudentID(String Host, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=20&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the division and student IDs under type 12.
     */
    public static String UpdatePushItemsDivision(String Host, int did, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=12&did=" + did + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The feedback text is stripped of apostrophes and sent as fb.
     */
    public static String UpdateFeedback(String Host, String feedback, int cid) {
        String strXML = "";
        String URL = "";
        feedback = feedback.replace("'", "");
        URL = Host + "/exuf.cshtml?type=0&fb=" + feedback + "&cid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as UpdateFeedback but sends the text as fb2 under type 100.
     */
    public static String UpdateFeedback2(String Host, String feedback2, int cid) {
        String strXML = "";
        String URL = "";
        feedback2 = feedback2.replace("'", "");
        URL = Host + "/exuf.cshtml?type=100&fb2=" + feedback2 + "&cid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The cid argument is sent under the name sid, and the date string as dt without changes.
     */
    public static String SetFeedbackDate(String Host, String date, int cid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=1&dt=" + date + "&sid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Shares its parameters with CreateFolder; only the page differs (rmember here, cmember
     * there).
     */
    public static String DelFolder(String Host, int InstituteID, int studentID, int type) {
        String strXML = "";
        String URL = "";
        URL = Host + "/rmember.cshtml?iID=" + InstituteID + "&aID=" + studentID + "&type=" + type;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same parameters as DelFolder sent to cmember.
     */
    public static String CreateFolder(String Host, int InstituteID, int studentID, int type) {
        String strXML = "";
        String URL = "";
        URL = Host + "/cmember.cshtml?iID=" + InstituteID + "&aID=" + studentID + "&type=" + type;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads macros for an institute under type 9.
     */
    public static String SelectMacroByInstituteID(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=9&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the macro ID mid under type 5.
     */
    public static String DeleteMacro(String Host, int mid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=5&mid=" + mid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Unlike InsertDivision, the institute ID comes first in val and the text second; the macro is
     * stripped of apostrophes because it sits inside quotes.
     */
    public static String InsertMacro(String Host, String macro, int iid) {
        String strXML = "";
        String URL = "";
        macro = macro.replace("'", "");
        URL = Host + "/exif.cshtml?type=2&val='" + iid + "', '" + macro + "'";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The macro text is stripped of apostrophes and sent as mc with the macro ID.
     */
    public static String UpdateMacro(String Host, String macro, int mid) {
        String strXML = "";
        String URL = "";
        macro = macro.replace("'", "");
        URL = Host + "/exuf.cshtml?type=13&mc=" + macro + "&mid=" + mid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the institute ID under type 6.
     */
    public static String GetMacroIDByInstituteID(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=6&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Directory and file name are sent as given.
     */
    public static String DelImages(String Host, String dir, String name) {
        String strXML = "";
        String URL = "";
        URL = Host + "/rpic.cshtml?dir=" + dir + "&fname=" + name;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * All selects type 31 with only no and intype; otherwise type 32 adds inid.
     */
    public static String SelectInfoListByType(String Host, int no, int intype, boolean All, int inid) {
        String strXML = "";
        String URL = "";
        if (All) {
            URL = Host + "/slxco.cshtml?type=31&no=" + no + "&intype=" + intype;
        } else {
            URL = Host + "/slxco.cshtml?type=32&no=" + no + "&intype=" + intype + "&inid=" + inid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends institute ID, key and manager ID under type 4040.
     */
    public static String SelectManagerInfoList(String Host, int InstituteID, String key, int ManagerID) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=4040&iid=" + InstituteID + "&key=" + key + "&managerid=" + ManagerID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as SelectManagerInfoList without the manager ID, under type 41.
     */
    public static String SelectManagerList(String Host, int InstituteID, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=41&iid=" + InstituteID + "&key=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends manager, institute and key under type 1010.
     */
    public static String DeleteManager(String Host, int manaID, int iid, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=1010&mid=" + manaID + "&iid=" + iid + "&key=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the mapping, manager and division IDs under type 1111.
     */
    public static String DeleteMapping(String Host, int mappingID, int manaID, int divisionID) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=1111&mpid=" + mappingID + "&mid=" + manaID + "&did=" + divisionID;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the division ID under type 12.
     */
    public static String DeleteMappingsByDivision(String Host, int did) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=12&did=" + did;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the division ID and key under type 20.
     */
    public static String DeleteDivision(String Host, int did, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=20&did=" + did + "&key=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Name and key are placed in the quoted val list as passed, with no apostrophe removal;
     * encoder still turns quotes into %27 and spaces into %20.
     */
    public static String InsertManager(String Host, String name, String key, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=10&val='" + name + "', '" + key + "', '" + iid + "'";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Manager ID, division ID and key go inside single quotes in val, in that order.
     */
    public static String InsertMapping(String Host, int mid, int did, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=11&val='" + mid + "', '" + did + "', '" + key + "'";
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Name and key are sent as plain parameters with the manager ID.
     */
    public static String UpdateManager(String Host, int mid, String Name, String Key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=20&mid=" + mid + "&name=" + Name + "&key=" + Key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads the memo for one student and institute under type 90.
     */
    public static String SelectMemo(String Host, int sid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=90&sid=" + sid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Uses POST, so a long memo goes in the body instead of the URL; its spaces and quotes are
     * converted by encoder before being written as UTF-8.
     */
    public static String UpdateMemo(String Host, String Memo, int sid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/pexuf.cshtml";
        String post = "type=90&sid=" + sid + "&iid=" + iid + "&m=" + Memo;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Year and month go as separate integers, e.g. year=2020&month=3 with no zero padding.
     */
    public static String SelectAttendanceByStudentIDandYearMonth(String Host, int sid, int iid, int year, int month) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=505&sid=" + sid + "&iid=" + iid + "&year=" + year + "&month=" + month;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * msid carries a multi-student string; val starts with "', '" so the leading slot is left
     * empty, and Year is sent twice, inside val and as date. Memo is stripped of apostrophes
     * first.
     */
    public static String InsertAttendanceWithDate(String Host, String msid, int iid, String Year, int type, String Memo) {
        String strXML = "";
        String URL = "";
        Memo = Memo.replace("'", "");
        URL = Host + "/exif.cshtml?type=5050&msid=" + msid + "&val=', '" + iid + "', '" + Year + "','" + type + "','" + Memo + "'&iid=" + iid + "&date=" + Year;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The date string is sent as given alongside student and institute IDs.
     */
    public static String DeleteAttendance(String Host, String Date, int sid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=505&sid=" + sid + "&iid=" + iid + "&date=" + Date;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The sid argument is sent under the name aid, the memo (apostrophes removed) as m and type as
     * t.
     */
    public static String UpdateAttendance(String Host, int sid, String Memo, int type) {
        String strXML = "";
        String URL = "";
        Memo = Memo.replace("'", "");
        URL = Host + "/exuf.cshtml?type=50&aid=" + sid + "&m=" + Memo + "&t=" + type;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Year and month are sent as plain integers with the division and institute IDs.
     */
    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonth(String Host, int did, int iid, int year, int month) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=51&did=" + did + "&iid=" + iid + "&year=" + year + "&month=" + month;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as the month query plus day, under type 52.
     */
    public static String SelectScheduleByDivisionIDandInstituteIDandYearMonthDay(String Host, int did, int iid, int year, int month, int day) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=52&did=" + did + "&iid=" + iid + "&year=" + year + "&month=" + month + "&day=" + day;
        strXML = DownloadXml(URL);
        return strXML;
    }

    public static String InsertScheduleWithDate(String Host, int did, int iid, String Year, String Memo) {
        String strXML = "";
        String URL = "";
        // Strips raw apostrophes first, so the doubling below only affects quotes the caller
        // already percent-encoded. Example: "a%27b" becomes "a%27%27b" and "x%5Cy" becomes
        // "x%5C%5Cy".
        Memo = Memo.replace("'", "");
        Memo = Memo.replace("%27", "%27%27").replace("%5C", "%5C%5C");   // URL-encoded by the caller: a quote or backslash is doubled inside the quoted value
        URL = Host + "/exif.cshtml?type=51&val='" + did + "', '" + iid + "', '" + Year + "','" + Memo + "'&did=" + did + "&iid=" + iid + "&date=" + Year;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The sid argument is sent under the name aid; mor is sent as given.
     */
    public static String DeleteSchedule(String Host, int sid, int did, int iid, String mor) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=52&did=" + did + "&iid=" + iid + "&aid=" + sid + "&mor=" + mor;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as DeleteSchedule but identifies the entry by sdate instead of aid, under type 952.
     */
    public static String DeleteScheduleByDate(String Host, String Date, int did, int iid, String mor) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=952&did=" + did + "&iid=" + iid + "&sdate=" + Date + "&mor=" + mor;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the division and institute IDs under type 53.
     */
    public static String DeleteScheduleByDivision(String Host, int did, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=53&did=" + did + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Both Memo and Morning are stripped of apostrophes before being sent as m and mor.
     */
    public static String UpdateSchedule(String Host, int sid, String Memo, String Morning) {
        String strXML = "";
        String URL = "";
        Memo = Memo.replace("'", "");
        Morning = Morning.replace("'", "");
        URL = Host + "/exuf.cshtml?type=51&sid=" + sid + "&m=" + Memo + "&mor=" + Morning;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same as UpdateSchedule but keyed by sdate instead of sid, under type 951.
     */
    public static String UpdateScheduleByDate(String Host, String Date, String Memo, String Morning) {
        String strXML = "";
        String URL = "";
        Memo = Memo.replace("'", "");
        Morning = Morning.replace("'", "");
        URL = Host + "/exuf.cshtml?type=951&sdate=" + Date + "&m=" + Memo + "&mor=" + Morning;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * POSTs the push: key is sent under the name type and Title under akey, while ty is sent as
     * ty; the message goes through encoder with the rest of the body.
     */
    public static String dopush(String Host, int ty, String key, String Msg, String Title) {
        String strXML = "";
        String URL = "";
        URL = Host + "/dopush_post.cshtml";
        String post = "ty=" + ty + "&type=" + key + "&msg=" + Msg + "&akey=" + Title;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * GET form of a push: the cid argument is sent as sid and the message s as msg, so its spaces
     * reach the server as %20.
     */
    public static String dopush_to_admin(String Host, int ty, String key, String s, int cid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/dopush_to_admin.cshtml?ty=" + ty + "&type=" + key + "&msg=" + s + "&sid=" + cid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends content and institute IDs under type 80000.
     */
    public static String UpdateContentSave(String Host, int cid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=80000&cid=" + cid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The key is sent under the name skey.
     */
    public static String SelectAdditionalStudentInfo(String Host, int sid, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=6500&sid=" + sid + "&skey=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * admin true selects type 120 with bAdmin=bool and no message ID; admin false selects type 121
     * with messageid=qnaid and no bAdmin. In both, cid goes as sid and num as no.
     */
    public static String SelectQnaByStudent(String Host, int cid, int iid, boolean admin, int qnaid, int num, int mid, int bool) {
        String strXML = "";
        String URL = "";

        if (admin == true) {
            URL = Host + "/slxco.cshtml?type=120&bAdmin=" + bool + "&sid=" + cid + "&iid=" + iid + "&no=" + num + "&mid=" + mid;
        } else {
            URL = Host + "/slxco.cshtml?type=121&sid=" + cid + "&iid=" + iid + "&no=" + num + "&messageid=" + qnaid + "&mid=" + mid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Always includes bAdmin and sends maxqnaid as messageid, so the server is asked relative to
     * the newest message the client has.
     */
    public static String SelectUpdatedQnaByStudent(String Host, int cid, int iid, int maxqnaid, int mid, int bool) {
        String strXML = "";
        String URL = "";

        URL = Host + "/slxco.cshtml?type=122&bAdmin=" + bool + "&sid=" + cid + "&iid=" + iid + "&messageid=" + maxqnaid + "&mid=" + mid;

        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * usertype 1 sends the ID as iid (types 130 and 131); any other usertype sends the same number
     * as mid (types 1300 and 1310). The type argument is sent under the name no, and only the
     * non-admin form adds messageid.
     */
    public static String SelectQnaList(String Host, int iid, boolean admin, int maxqnaid, int type, int usertype) {
        String strXML = "";
        String URL = "";

        if (usertype == 1) {
            if (admin == true) {
                URL = Host + "/slxco.cshtml?type=130&iid=" + iid + "&no=" + type;
            } else {
                URL = Host + "/slxco.cshtml?type=131&iid=" + iid + "&no=" + type + "&messageid=" + maxqnaid;
            }
        } else {
            if (admin == true) {
                URL = Host + "/slxco.cshtml?type=1300&mid=" + iid + "&no=" + type;
            } else {
                URL = Host + "/slxco.cshtml?type=1310&mid=" + iid + "&no=" + type + "&messageid=" + maxqnaid;
            }
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Uses the delete page exdse with type 120.
     */
    public static String DeleteQna(String Host, int qnaid, int cid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=120&messageid=" + qnaid + "&sid=" + cid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the same parameters as DeleteQna but to the update page exuf.
     */
    public static String DeleteQnaOnlyA(String Host, int qnaid, int cid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=120&messageid=" + qnaid + "&sid=" + cid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The question text is placed in quotes inside val as passed, followed by cid, iid and did;
     * msid is sent as mid.
     */
    public static String InsertQna(String Host, String questionStr, int cid, int iid, int did, int msid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=89120&val='" + questionStr + "','" + cid + "','" + iid + "','" + did + "'&mid=" + msid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The reply text travels as re; cid goes as sid and msid as mid.
     */
    public static String InsertQnaAddA(String Host, int qnaid, String ReAnswer, int cid, int iid, int msid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=89121&messageid=" + qnaid + "&re=" + ReAnswer + "&sid=" + cid + "&iid=" + iid + "&mid=" + msid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Identical parameters to InsertQnaAddA; only the type differs, 89122 instead of 89121.
     */
    public static String InsertQnaAddAByInstitute(String Host, int qnaid, String ReAnswer, int cid, int iid, int msid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=89122&messageid=" + qnaid + "&re=" + ReAnswer + "&sid=" + cid + "&iid=" + iid + "&mid=" + msid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends institute and student IDs under type 120.
     */
    public static String SelectMessageIDByStudentID(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=120&iid=" + iid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * type is sent under the name at.
     */
    public static String SelectLatestAttendanceByStudentID(String Host, int iid, int sid, int type) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=542&iid=" + iid + "&sid=" + sid + "&at=" + type;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Fetches one content item by its ID under type 642.
     */
    public static String SelectContentByContentID(String Host, int cid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=642&cid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Parameter names are crossed: the cid argument is sent as iid and iid as cid; the type string
     * goes as k, s as head, No as type and notice as ct.
     */
    public static String BlogPost(String Host, int cid, int iid, String type, String s, int did, int sid, int No, int notice) {
        String strXML = "";
        String URL = "";
        URL = Host + "/common/blogpost.php?iid=" + cid + "&cid=" + iid + "&k=" + type + "&head=" + s + "&did=" + did + "&sid=" + sid + "&type=" + No + "&ct=" + notice;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * menu is sent as ids, address as title and clientname as pas.
     */
    public static String InsertPayalarms(String Host, String menu, String clientname, int ID, String address) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=40001&iid=" + ID + "&ids=" + menu + "&title=" + address + "&pas=" + clientname;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same mapping as InsertPayalarms, plus custId and custKey, with payer sent as iid.
     */
    public static String InsertPayalarms2(String Host, String ID, String clientName, int payer, String address, String custid, String custkey) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=40002&custId=" + custid + "&custKey=" + custkey + "&iid=" + payer + "&ids=" + ID + "&title=" + address + "&pas=" + clientName;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Requests the file list for an institute and student.
     */
    public static String ReadFileList(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/getfiles.php?iid=" + iid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * POSTs the sender and message text as form fields sender and report.
     */
    public static String SendAskb2(String Host, String sender, String msg) {
        String strXML = "";
        String URL = "";
        URL = Host + "/comments_from_customer.php";
        String post = "sender=" + sender + "&report=" + msg;
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Both division IDs and both names go in one request, so the server receives the pair
     * together.
     */
    public static String SwitchDivisions(String Host, int iid, int did1, int did2, String dname1, String dname2) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=3600&iid=" + iid + "&did1=" + did1 + "&did2=" + did2 + "&dname1=" + dname1 + "&dname2=" + dname2;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads customization data for an institute under type 780.
     */
    public static String SelectCustomization2(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=780&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * count is sent under the name piccount.
     */
    public static String Remake(String Host, String dir, int count, String fileName) {
        String strXML = "";
        String URL = "";
        URL = Host + "/remake.php?type=1&dir=" + dir + "&piccount=" + count + "&filename=" + fileName;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * POSTs a schedule: sid is a string sent as msids, Memo as text, and group is always 1.
     */
    public static String AddSchedule(String Host, String sid, int iid, String title, String Memo, String stdate, String stTime, String enDate, String enTime) {
        String strXML = "";
        String URL = "";
        URL = Host + "/pexif.cshtml";
        String post = "type=50&msids=" + sid + "&iid=" + iid + "&title=" + title + "&text=" + Memo + "&startdate=" + stdate + "&starttime=" + stTime +"&enddate=" + enDate + "&endtime=" + enTime + "&group=1";
        strXML = DownloadXmlPost(URL, post);
        return strXML;
    }

    /**
     * Queries one division under type 80.
     */
    public static String MinStudentsDivision(String Host, int did) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=80&did=" + did;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Reads entries for a student in an institute under type 5012.
     */
    public static String SelectPNumber(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco.cshtml?type=5012&iid=" + iid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends pNumber as pn and name as nm, both as given.
     */
    public static String InsertPNumber(String Host, int iid, int sid, String pNumber, String name) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=5012&iid=" + iid + "&sid=" + sid + "&pn=" + pNumber + "&nm=" + name;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Removes the entry identified by pid under type 5012.
     */
    public static String DeletePNumber(String Host, int iid, int sid, int pid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=5012&iid=" + iid + "&sid=" + sid + "&pid=" + pid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * All selects type 8100 without cid; otherwise type 8101 adds cid.
     */
    public static String SelectWritingList(String Host, int iid, boolean All, int num, int cid, String key) {
        String strXML = "";
        String URL = "";

        if (All) {
            URL = Host + "/slxco.cshtml?type=8100&iid=" + iid + "&num=" + num + "&key=" + key;
        } else {
            URL = Host + "/slxco.cshtml?type=8101&iid=" + iid + "&num=" + num + "&cid=" + cid + "&key=" + key;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * key2 is sent under the name workerkey.
     */
    public static String UpdateManagerWorkerKey(String Host, int iid, int mid, String key, String key2) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf.cshtml?type=1010&mid=" + mid + "&iid=" + iid + "&key=" + key + "&workerkey=" + key2;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The sid argument is sent as surveyid.
     */
    public static String SelectSurveyData(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=2&iid=" + iid + "&surveyid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same parameters as SelectSurveyData, under type 3.
     */
    public static String SelectSurveyOptions(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=3&iid=" + iid + "&surveyid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * sid is sent as surveyid and cid as sid.
     */
    public static String SelectSurveyAnswer(String Host, int iid, int sid, int cid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=4&iid=" + iid + "&surveyid=" + sid + "&sid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends the answer and option IDs with a secret string as given, with ID as iid and cid as
     * sid.
     */
    public static String UpdateAnswer(String Host, int ID, int cid, int answerid, int optionid, String secret) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exuf2.php?type=0&iid=" + ID + "&sid=" + cid + "&answerid=" + answerid + "&optionid=" + optionid + "&secret=" + secret;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * All selects type 0 with num only; otherwise type 1 adds surveyid.
     */
    public static String SelectSurveyList(String Host, int iid, boolean All, int num, int surveyid) {
        String strXML = "";
        String URL = "";
        if (All == true) {
            URL = Host + "/slxco2.php?type=0&iid=" + iid + "&num=" + num;
        } else {
            URL = Host + "/slxco2.php?type=1&iid=" + iid + "&num=" + num + "&surveyid=" + surveyid;
        }
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Counts answers for one survey, with sid sent as surveyid.
     */
    public static String SelectSurveyAnswerCount(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=5&iid=" + iid + "&surveyid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * The key is sent under the name akey.
     */
    public static String GetStudentCaountByManagerKey(String Host, int iid, String key) {
        String strXML = "";
        String URL = "";
        URL = Host + "/ssls.cshtml?type=9&&iid=" + iid + "&akey=" + key;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the institute ID under type 6.
     */
    public static String OfficeHourTest(String Host, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=6&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends institute and student IDs under type 60.
     */
    public static String PaymenuTest(String Host, int iid, int sid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/slxco2.php?type=60&iid=" + iid + "&sid=" + sid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Where is appended directly to "80" and becomes part of the type number: Where "5" yields
     * type=805. The index, file name and mp follow as separate parameters.
     */
    public static String DeletePicture(String Host, int index, String Name, int mp, String Where) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=80" + Where + "&del_index=" + index + "&filename=" + Name + "&mp=" + mp;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Sends only the content ID.
     */
    public static String Report(String Host, int cid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/report.php?cid=" + cid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Same parameters as UnhideContent but sent to the insert page exif.
     */
    public static String hideContent(String Host, int cid, int sid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exif.cshtml?type=6000&cid=" + cid + "&sid=" + sid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Mirrors hideContent on the delete page exdse with the same type 6000.
     */
    public static String UnhideContent(String Host, int cid, int sid, int iid) {
        String strXML = "";
        String URL = "";
        URL = Host + "/exdse.cshtml?type=6000&cid=" + cid + "&sid=" + sid + "&iid=" + iid;
        strXML = DownloadXml(URL);
        return strXML;
    }

    /**
     * Nested static class with only an empty constructor; it holds no state and defines no
     * behavior.
     */
    public static class FCMInstanceIDService {
        public FCMInstanceIDService() {
        }

    }
}
