/*
 * Copies a date held in one defect field into another field, in yyyy-MM-dd form, for defects
 * modified after a given day, through a REST API over HTTP. main reads seven positional arguments
 * into static fields, turns "Today" into the previous day, then calls updateCloseDates. That
 * method logs in and opens a site session to fetch up to 100 matching defects, then ends that
 * session. For each defect it opens a fresh session with almCreateSession, sends a PUT when
 * needed, and closes the session with almKillSession. The shared static client1 is rebuilt on each
 * session creation and reused by almKillSession, so each kill must follow its own create.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ALMUpdateCloseDate {

	/**
	 * Rebuilt by updateCloseDates and almCreateSession; almKillSession sends its requests on
	 * whichever client was built last.
	 */
	static HttpClient client1 = null;
	static HttpClient client2 = null;

	static String protocol = "";
	static String serverport = "";
	
	static String OCTANE_USER  = "";
	static String LWSSO_COOKIE_KEY  = "";
	static String TOKEN_REQUEST_URL  = "";
	static String logintype  = "";
	
	static String user_password = "";
	
	static String theWorkspace = "";
	static String csvfile = "";
	static String defaultWS = "";
	static String sourceUDF = "";
	static String targetUDF = "";
	static String queryDate = "";
	static String formatDate = "";
	static ArrayList<String> userList = new ArrayList<String>();
	static ArrayList<String> groupList = new ArrayList<String>();
	
	/**
	 * Arguments are positional, from protocol at index 0 to the date pattern at index 6; fewer
	 * than seven throws ArrayIndexOutOfBoundsException before any request, and only the labels are
	 * printed, not the values.
	 */
	public static void main(String args[]) throws Exception {
		System.out.println("****************************************");
		System.out.println("Parameters:");
		System.out.println("protocol");
		protocol = args[0];
		System.out.println("serverport");
		serverport = args[1];
		System.out.println("User:Pasword");
		user_password = args[2];
		System.out.println("source UDF");
		sourceUDF = args[3];
		System.out.println("target UDF");
	    targetUDF = args[4];
    	System.out.println("Date or Today");
	    queryDate = args[5];
    	System.out.println("Date format");
	    formatDate = args[6];
		System.out.println("****************************************");
		System.out.println("");
		
		if (queryDate.equalsIgnoreCase("Today"))
		{
				// The clock is taken in seconds and one day of 86400 seconds is removed, so
				// 172800000 ms becomes 172800 s, then 86400 s, then 86400000 ms, and this is
				// formatted in the JVM default time zone.
				long epoch2 = System.currentTimeMillis() / 1000;		
				//subtract 1 day
				epoch2 = epoch2 - (24 * 60 * 60 * 1);
			
				queryDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(epoch2 * 1000));

				System.out.println(queryDate);
		}
		else
		{
			// Any other value is not checked and goes straight into the query filter below.
			System.out.println("Presume date is in yyyy-MM-dd");
			System.out.println(queryDate);	
		}		
		try {
			updateCloseDates();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns false on every path; every failure is printed and swallowed, so the caller cannot
	 * tell success from failure.
	 */
	private static boolean updateCloseDates() {
		HttpResponse response2;
		String theDate = "";
		String cookie = "";
		String SessionID = "";

		
		System.out.println("1. Authenticate");
		client1 = HttpClientBuilder.create().build();

		String code = "";
		String URL = "";
		URL = protocol + "://" + serverport + "/qcbin/authentication-point/authenticate";

		HttpGet request = new HttpGet(URL);
		
		// user_password is sent as the Basic credential, Base64-encoded from the platform default
		// charset bytes.
		String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());

		request.addHeader("Authorization", "Basic " + encoded);
		request.addHeader("content-type", "application/json");
		try {
			
			response2 = client1.execute(request);
			code = response2.toString();
			EntityUtils.consume(response2.getEntity());
			System.out.println(code);
			// Only the first Set-Cookie header is kept; if there is none, getFirstHeader gives
			// null, the NullPointerException is caught, and cookie stays empty for later requests.
			cookie = response2.getFirstHeader("Set-Cookie").getValue();
			cookie = cookie.trim();
			System.out.println(cookie);
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("1. Get Session");
		URL = protocol + "://" + serverport + "/qcbin/rest/site-session";
		HttpPost request3 = new HttpPost(URL);
		request3.addHeader("Authorization", "Basic " + encoded);
		request3.addHeader("content-type", "application/xml");
		try {
			StringEntity params2 = new StringEntity(
					"<session-parameters><client-type>Internal REST Client</client-type></session-parameters>");
			request3.setEntity(params2);

			response2 = client1.execute(request3);
			String sstr = response2.toString();
			EntityUtils.consume(response2.getEntity());
			System.out.println(sstr);
			// The site session POST gives a second cookie, which is sent together with the login
			// cookie on the listing request.
			SessionID = response2.getFirstHeader("Set-Cookie").getValue();
			SessionID = SessionID.trim();
			System.out.println(SessionID);


		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		//Example
		//{last-modified[>'2016-10-16 00:00:00']}"
		System.out.println("\"{last-modified[>'" + queryDate +" 00:00:00']}\"");
		// The filter asks for last-modified later than midnight of queryDate; the one-argument
		// encode uses the platform default charset and turns spaces into "+".
		String urlstr = URLEncoder.encode("\"{last-modified[>'" + queryDate  +" 00:00:00']}\"");
			
		  //URLEncoder leaves underscores as they are, so encode them by hand
        urlstr = urlstr.replaceAll("_",  "%5F");

		URL = "";
		// Only offset 0 with limit 100 is requested, so one run handles at most 100 defects.
		URL = protocol + "://" + serverport + "/qcbin/api/domains/default/projects/CaliberTest/defects?limit=100&offset=0&query=" + urlstr;
		
		HttpGet request21 = new HttpGet(URL);
		
		request21.addHeader("Cookie", cookie); 
		request21.addHeader("Cookie", SessionID);
		request21.addHeader("content-type", "application/json");

		int i = 0;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					(client1.execute(request21).getEntity().getContent())));

			String output;
			System.out.println("Output  .... ");
			String respStr = "";
			// Lines are joined without separators, which JSON parsing tolerates because line
			// breaks can only fall between tokens.
			while ((output = br.readLine()) != null) {
				respStr += output;
				System.out.println(output);
			}
			br.close();
			// The listing session ends before any update; each defect below gets its own session.
			almKillSession(cookie + "|" + SessionID);

			JSONObject jsonObjData = new JSONObject(respStr);

			// A missing "data" key throws, and the outer catch then skips every update.
			JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
			System.out.println(jsonArray.length());
			for (i = 0; i < jsonArray.length(); i++) {

				String cookieSession = almCreateSession();
				// The limit of -1 keeps a trailing empty piece, so "abc|" splits into "abc" and
				// "", and index 1 exists even when the session cookie was not obtained.
				String[] splitstr = cookieSession.split("[|]", -1);
				String cookie2 = splitstr[0];
				String SessionID2 = splitstr[1];
				try {
				JSONObject json2 = jsonArray.getJSONObject(i);
				String ID = json2.get("id").toString();
				System.out.println(ID);
				// sourceUDF and targetUDF name JSON fields; a missing field throws, the inner
				// catch skips this defect, and the session is still closed at the end of the
				// iteration.
				theDate = json2.get(sourceUDF).toString();
				System.out.println(theDate);
				String thecloseDate = json2.get(targetUDF).toString();
				System.out.println(thecloseDate);
				
				if (theDate.contains("T")){
					// Only the part before the first "T" is kept; a value ending in "T" splits
					// into one element, so printing splitname[1] throws and the defect is skipped.
					String[] splitname = theDate.split("[T]");
					
					System.out.println(splitname[0]);
					System.out.println(splitname[1]);
					
					theDate = splitname[0].trim();
					// The prefix is compared as received, before reformatting, with the target
					// value ignoring case; when they match, no PUT is sent.
					if (!theDate.equalsIgnoreCase( thecloseDate))
					{
						// The prefix is parsed with the user's pattern and printed again as
						// yyyy-MM-dd; a ParseException skips the defect through the outer inner
						// catch.
						SimpleDateFormat newDateFormat = new SimpleDateFormat(formatDate);
					    Date myDate = newDateFormat.parse(theDate);
					    newDateFormat.applyPattern("yyyy-MM-dd");
					    theDate = newDateFormat.format(myDate);
					    System.out.println(theDate);
						URL = protocol + "://" + serverport + "/qcbin/api/domains/default/projects/CaliberTest/defects/" + ID;
					
						HttpPut request2 = new HttpPut(URL);
						
						request2.addHeader("Cookie", cookie2); 
						request2.addHeader("Cookie", SessionID2);
						request2.addHeader("content-type", "application/json");
						try {
							System.out.println("{\"" + targetUDF  + "\":\"" + theDate.toLowerCase() + "\"}") ;
							// The body is one JSON field built by concatenation; toLowerCase
							// leaves digits and dashes unchanged.
							StringEntity params2 = new StringEntity("{\"" + targetUDF   + "\":\"" + theDate.toLowerCase() + "\"}");
							
							request2.setEntity(params2);
		
							response2 = client1.execute(request2);
		
							System.out.println("Updated--->" + response2.toString());
							EntityUtils.consume(response2.getEntity());
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Runs whether or not the update succeeded, and must come before the next
				// almCreateSession because it sends on the current client1.
				almKillSession(cookieSession);

			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	/**
	 * Repeats the login and site-session steps on a new client1 and returns "cookie|session";
	 * either part is empty if its step failed.
	 */
	private static String almCreateSession() {
		HttpResponse response2;

		String cookie_sessionid = "";
		String cookie = "";
		String SessionID = "";

		System.out.println("1. Authenticate");
		client1 = HttpClientBuilder.create().build();
		
		String code = "";
		String URL = "";
		
		URL = protocol + "://" + serverport + "/qcbin/authentication-point/authenticate";

		HttpGet request = new HttpGet(URL);
		
		String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());
		request.addHeader("Authorization", "Basic " + encoded);
		request.addHeader("content-type", "application/json");
		try {
			
			response2 = client1.execute(request);
			code = response2.toString();
			EntityUtils.consume(response2.getEntity());
			System.out.println(code);
			cookie = response2.getFirstHeader("Set-Cookie").getValue();
			cookie = cookie.trim();
			System.out.println(cookie);
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("1. Get Session");
		URL = protocol + "://" + serverport + "/qcbin/rest/site-session";
		HttpPost request3 = new HttpPost(URL);
		request3.addHeader("Authorization", "Basic " + encoded);
		request3.addHeader("content-type", "application/xml");
		try {
			StringEntity params2 = new StringEntity(
					"<session-parameters><client-type>Internal REST Client</client-type></session-parameters>");
			request3.setEntity(params2);

			response2 = client1.execute(request3);
			String sstr = response2.toString();
			EntityUtils.consume(response2.getEntity());
			System.out.println(sstr);
			SessionID = response2.getFirstHeader("Set-Cookie").getValue();
			SessionID = SessionID.trim();
			System.out.println(SessionID);


		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cookie_sessionid = cookie + "|" + SessionID;
		return cookie_sessionid;
	}
	/**
	 * Expects a "|"-joined pair; a string without "|" makes splitstr[1] throw
	 * ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	private static void almKillSession(String cookie_sessionid) {
		
		//end the site session first
		String[] splitstr = cookie_sessionid.split("[|]", -1);
		String cookie = splitstr[0];
		String SessionID = splitstr[1];
		String URL = protocol + "://" + serverport + "/qcbin/rest/site-session";
		
		HttpDelete request1 = new HttpDelete(URL);
		
		request1.addHeader("Cookie", cookie);
		request1.addHeader("Cookie", SessionID);
		request1.addHeader("content-type", "application/json");
		try {

			String code = client1.execute(request1).toString();
			System.out.println(code);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		//log out this user
		URL = protocol + "://" + serverport + "/qcbin/authentication-point/logout";
		HttpGet request11 = new HttpGet(URL);
		// Logout is authorised with the Basic header again rather than with the session cookies.
		String encoded2 = DatatypeConverter.printBase64Binary(user_password.getBytes());

		request11.addHeader("Authorization", "Basic " + encoded2);
		request11.addHeader("content-type", "application/json");
	
		try {

			String code = client1.execute(request11).toString();
			System.out.println(code);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("Logout Session");

		
		
	}
	
	  
}
