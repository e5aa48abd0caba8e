/*
 * Reads settings from a properties file, then pages through Jira stories updated after the date
 * stored in the JIRAquerytime file. For each story it finds the field whose display name is "ALM
 * ID" and the story's sprint names, and writes a JiraID,ALMID,Sprint row to the summary CSV. When
 * Fix equals "Fix" in any case, it also opens an ALM session and sets that requirement's
 * target-rcyc field to the release cycles under ALMrelease whose names contain the sprint. All
 * state is in static fields, so getPropValues must succeed before any other method runs. The
 * stored sync date moves forward only when Fix is set and every ALM update returned true.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateJiraSprintToALMHF {
	/**
	 * Each Jira fetch replaces this with a new client, and almKillSession sends its requests
	 * through it.
	 */
	static HttpClient client = null;
	static String ALMurl = "";
	static String ALMdomain = "";
	static String ALMproject = "";
	/**
	 * Sent Base64-encoded in an HTTP Basic Authorization header, so it is expected in
	 * user:password form, as is JIRAuser_password.
	 */
	static String ALMuser_password = "";
	static String ALMrelease = "";
	static String ALMjiraUDF = "";
	
	static String JIRAType = "";
	static String JIRAurl = "";
	static String JIRAlogintype = "";
	static String JIRAproject = "";
	static String JIRAuser_password = "";
	/**
	 * Path of a file whose first line is the date placed after Updated> in the JQL; a successful
	 * Fix run rewrites it.
	 */
	static String JIRAquerytime = "";
	/**
	 * Only when this equals "Fix", ignoring case, are ALM requirements updated and the sync date
	 * advanced; otherwise the run only writes the summary.
	 */
	static String Fix = "";
	static String SummaryFile = "";
	static BufferedWriter brwrite = null;
	
	public static void main(String[] args) throws Exception {
		try {
			// args[0] gives the list delimiter (its first character) and args[1] the properties
			// path; missing arguments throw here and end up in the outer catch.
			boolean validprops = getPropValues(args[0],args[1]);
			if (validprops) {
				// Opening the summary file truncates it, so each run writes a fresh CSV with this
				// header.
				brwrite = new BufferedWriter(new FileWriter(SummaryFile));
				brwrite.write("JiraID,ALMID,Sprint");
				brwrite.newLine();
				String theQdate = "";
				BufferedReader brTest = new BufferedReader(new FileReader(
						JIRAquerytime));
				// Only the first line is used, and it goes into the query URL unencoded, so it
				// must already be in a form the JQL date comparison accepts.
				theQdate = brTest.readLine();
				brTest.close();
				// One day (86400 seconds) before the start of this run, formatted in the local
				// time zone; the next window therefore overlaps this run rather than leaving a
				// gap.
				long epoch = System.currentTimeMillis() / 1000 - 86400;
				String startsynctime = new SimpleDateFormat("yyyy-MM-dd")
						.format(new Date(epoch * 1000));
				System.out.println("Syncing from : "+theQdate);
				// Starts true and is ANDed with each update result, so a single failed ALM update
				// keeps the old sync date.
				boolean synced = true;
				String encoded = javax.xml.bind.DatatypeConverter
						.printBase64Binary(JIRAuser_password.getBytes());
				
				// ****** Get Jira story with updated date criteria
				boolean keepalookinGrp = true;
				// startAt offset for the search; it grows by 50 per page.
				int countlookinGrp = 0;	
				int toplookinGrp =50;		
				while (keepalookinGrp) {		
					client = HttpClientBuilder.create().build();
					// %3E is '>' and %20 is a space in the URL-encoded JQL, giving "Updated>date
					// and Project=... and Type=Story".
					String url2 = JIRAurl + "/rest/api/2/search?jql=Updated%3E"+theQdate+"%20and%20Project="+JIRAproject+"%20and%20Type=Story&startAt="+countlookinGrp+"&maxResults="+toplookinGrp;							
					HttpGet request = new HttpGet(url2);
					request.addHeader("Authorization", "Basic " + encoded);
					request.addHeader("content-type", "application/json");					
					String code = client.execute(request).toString();
					System.out.println(code);
					BufferedReader br = new BufferedReader(
							new InputStreamReader(client.execute(request)
									.getEntity().getContent()));
					System.out.println("Output  .... ");					
					String respStr = "";
					String output;
					while ((output = br.readLine()) != null) {
						respStr = respStr + output;
						System.out.println(output);
					}
					br.close();
					JSONObject jsonObjData = new JSONObject(	respStr);
					// The total matching count, not the page size, decides when paging stops.
					int noGrprecords = Integer.parseInt(jsonObjData.get("total").toString());
					JSONArray jsonArray = (JSONArray) jsonObjData.get("issues");
					// Looking through each story issue
					// Get Jira issue per Item
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json2 = jsonArray.getJSONObject(i);
						String key = json2.get("key").toString();
						System.out.println(key);
						// The full issue JSON; null if the fetch fails, and getJiraValue then
						// returns an empty string.
						JSONObject item = getJsonItemData(key);
						// The custom field id is looked up per issue by display name; an empty id
						// means the story has no such field and is skipped.
						String theCustID = getJiraMeta(key, "ALM ID");
						// Only a string-typed field yields a value, so a story whose ALM ID is
						// stored as a number is skipped.
						String thevalue = theCustID.equals("") ? "" : getJiraValue(item, theCustID);
						if (!thevalue.equalsIgnoreCase("")) {
							System.out.println(thevalue);
							// All sprint names for the story, joined with commas.
							String thesprints = getJiraValue(item, "sprint");
							System.out.println(thesprints);
							if (!thesprints.equalsIgnoreCase("")) {
								if (Fix.equalsIgnoreCase("Fix")) {
									System.out.println(thevalue+ "," +"1001"+ "," +thesprints);
									System.out.println(key + "," + thevalue + "," + thesprints);
									// Commas become '|' so the row keeps three columns; "Sprint
									// 1,Sprint 2" is written as "Sprint 1|Sprint 2".
									brwrite.write(key + "," + thevalue + "," + thesprints.replaceAll(",","\\|"));
									brwrite.newLine();
									// The update call comes before && so that it still runs after
									// an earlier failure has set synced to false.
									synced = updateALMSprint(thevalue, "1001", thesprints) && synced;																								    																													
								} else {
									System.out.println(key + "," + thevalue + "," + thesprints);
									brwrite.write(key + "," + thevalue + "," + thesprints.replaceAll(",","\\|"));
									brwrite.newLine();
								}
							}
						}
					}	
					// Setup count range to get Jira stories
					countlookinGrp = countlookinGrp + 50;
					// When the total is at most 50, maxResults is lowered to the total, while the
					// offset still moves in steps of 50.
					if (toplookinGrp >= noGrprecords) {
						toplookinGrp = noGrprecords;
					}
					
					if (countlookinGrp >= noGrprecords) {
						keepalookinGrp = false;
					}
				}	
				
				// The date file is rewritten only when no update failed and Fix is set, so a
				// report-only run leaves the sync window where it was.
				if (!synced) {
					System.out.println("Sync Time not set: an ALM update failed");
				} else if (Fix.equalsIgnoreCase("FIX")) {
					BufferedWriter timeWriter = new BufferedWriter(
							new FileWriter(JIRAquerytime));
					timeWriter.write(startsynctime);
					System.out.println("Setting Sync Time ->" + startsynctime);
					timeWriter.close();
				}
				brwrite.close();
				System.out.println("--------->Done");				
			}
		} catch (Exception e) {
			// Any failure above stops the run before the date file is written; the summary writer
			// is still closed so the rows written so far are flushed.
			e.printStackTrace();
			if (brwrite != null) {
				brwrite.close();
			}
		}
		 
	}

	/**
	 * Returns true only when every key below is present. A missing key makes getProperty return
	 * null, so toString throws and the result is false. Fields already assigned before the failing
	 * key keep their new values.
	 */
	public static boolean getPropValues(String delimiter,String propfile)
			throws IOException {
		boolean foundfile = false;
		try {
			PropertiesConfiguration config = new PropertiesConfiguration();
			// With delimiter parsing disabled, values are not split into lists, so a URL or
			// password containing the delimiter character stays whole.
			config.setDelimiterParsingDisabled(true);
			// An empty delimiter argument throws here, and the method returns false.
			char thechar = delimiter.toCharArray()[0];
			config.setListDelimiter(thechar);
			config.setFile(new File(propfile));
			config.load();

			ALMurl = config.getProperty("ALMurl").toString();
			ALMuser_password = config.getProperty("ALMuser_password").toString();
			ALMproject = config.getProperty("ALMproject").toString();
			ALMrelease = config.getProperty("ALMrelease").toString();
			ALMjiraUDF = config.getProperty("ALMjiraUDF").toString();
			ALMdomain = config.getProperty("ALMdomain").toString();

			JIRAType = config.getProperty("JIRAType").toString();
			JIRAurl = config.getProperty("JIRAurl").toString();
			JIRAlogintype = config.getProperty("JIRAlogintype").toString();
			JIRAproject = config.getProperty("JIRAproject").toString();
			JIRAuser_password = config.getProperty("JIRAuser_password").toString();
			JIRAquerytime = config.getProperty("JIRAquerytime").toString();
			Fix = config.getProperty("Fix").toString();
			SummaryFile = config.getProperty("SummaryFile").toString();
			foundfile = true;
		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		return foundfile;
	}
	/**
	 * Fetches the issue with expand=names, which adds a "names" map from field id to display name.
	 * It returns the first id whose name equals JiraCustomField, ignoring case, or "" when there
	 * is no match or any error occurs. For example, names {"customfield_10010":"ALM ID"} with "ALM
	 * ID" gives "customfield_10010". Key order in a JSONObject is not fixed, so when two fields
	 * share a display name, either may be returned.
	 */
	private static String getJiraMeta(String key, String JiraCustomField) {
		String theCustomID ="";
		try {
			String encoded = javax.xml.bind.DatatypeConverter
					.printBase64Binary(JIRAuser_password.getBytes());
			client = HttpClientBuilder.create().build();
			String url2 = JIRAurl + "/rest/api/2/issue/" + key + "?expand=names";
		
			HttpGet request = new HttpGet(url2);
			request.addHeader("Authorization", "Basic " + encoded);
			request.addHeader("content-type", "application/json");
			String code = client.execute(request).toString();
			System.out.println(code);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(client.execute(request)
							.getEntity().getContent()));

			System.out.println("Output  .... ");
			
			String respStr = "";
			String output;
			while ((output = br.readLine()) != null) {
				respStr = respStr + output;
				System.out.println(output);
			}
			br.close();
			JSONObject jsonObjData = new JSONObject(
					respStr);			
			JSONObject jsonObjnameData = (JSONObject) jsonObjData.get("names");
			// Find the field id whose display name matches, ignoring case
			Iterator<String> keys = jsonObjnameData.keys();
			while (keys.hasNext()) {
			    String namekey = keys.next();
			    String str_value = jsonObjnameData.get(namekey).toString();
			    if (str_value.equalsIgnoreCase(JiraCustomField)) {
			    	    theCustomID = namekey;
			    	    break;
			    }
			}
		} catch (Exception ex) {
		    System.out.println(ex.getMessage());
		}
		return theCustomID;
	}	
	
	/**
	 * Returns the issue's full JSON or null on any failure; callers must tolerate null.
	 */
	private static JSONObject getJsonItemData(String key) {
		JSONObject jsonObjData = null;
		try {
			String encoded = javax.xml.bind.DatatypeConverter
					.printBase64Binary(JIRAuser_password.getBytes());
			client = HttpClientBuilder.create().build();
			String url2 = JIRAurl + "/rest/api/2/issue/" + key ;
		
			HttpGet request = new HttpGet(url2);
			request.addHeader("Authorization", "Basic " + encoded);
			request.addHeader("content-type", "application/json");
			String code = client.execute(request).toString();
			System.out.println(code);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(client.execute(request)
							.getEntity().getContent()));

			System.out.println("Output  .... ");
			
			String respStr = "";
			String output;
			while ((output = br.readLine()) != null) {
				respStr = respStr + output;
				System.out.println(output);
			}
			br.close();
			jsonObjData = new JSONObject(
					respStr);					
			
		} catch (Exception ex) {
		    System.out.println(ex.getMessage());
		}
		return jsonObjData;
	}
	
	/**
	 * Keeps only the code points accepted by include, building the result in a StringBuilder so
	 * surrogate pairs stay whole; stripChars("a1b", Character::isLetter) gives "ab".
	 */
	static String stripChars(String s, IntPredicate include) {
	    return s.codePoints().filter(include::test)
	            .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
	            .toString();
	}
	
	
	/**
	 * Authenticates to ALM, opens a site session, lists the release cycles whose parent is
	 * ALMrelease, maps the sprint names to cycle ids, and PUTs them into the requirement's
	 * target-rcyc field. It returns true when the PUT answers 200 or when no cycle matches, and
	 * false when any step throws. releaseID is not read.
	 */
	private static boolean updateALMSprint(String sourceID, String releaseID, String jiraSprint) {
		  String name = "";
		  boolean updated = false;
		  try {
		   
		   String cookie = "";
			String SessionID = "";
			System.out.println("1. Authenticate");
			CloseableHttpClient client = HttpClientBuilder.create().build();
			
			String URL = ALMurl + "/qcbin/authentication-point/authenticate";
			HttpGet request = new HttpGet(URL);
			String encoded = javax.xml.bind.DatatypeConverter
					.printBase64Binary(ALMuser_password.getBytes());

			request.addHeader("Authorization", "Basic " + encoded);
			request.addHeader("content-type", "application/json");
			try {
				HttpResponse authResponse = client.execute(request);
				// The Set-Cookie header of the response holds the cookie
				cookie = authResponse.getFirstHeader("Set-Cookie").getValue();
				cookie = cookie.trim();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// *****************Start
			// Session****************************************************************
			System.out.println("1. Get Session");
			URL = ALMurl + "/qcbin/rest/site-session";
			HttpPost sessionRequest = new HttpPost(URL);
			sessionRequest.addHeader("Authorization", "Basic " + encoded);
			sessionRequest.addHeader("content-type", "application/xml");
			try {
				StringEntity sessionParams = new StringEntity(
						"<session-parameters><client-type>Internal REST Client</client-type></session-parameters>");
				sessionRequest.setEntity(sessionParams);
				HttpResponse sessionResponse = client.execute(sessionRequest);
				// The session cookie is taken from this response and sent with every later ALM
				// request together with the authentication cookie.
				SessionID = sessionResponse.getFirstHeader("Set-Cookie").getValue();
				SessionID = SessionID.trim();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		 
		  // ALM query syntax selecting cycles whose parent-id is ALMrelease; the one-argument
		  // URLEncoder.encode uses the platform default charset.
		  String query = "{parent-id[\""+ALMrelease+"\"]}";
		  String urlstr = URLEncoder.encode(query);
		  URL = ALMurl + "/qcbin/rest/domains/" + ALMdomain+ "/projects/" + ALMproject+ "/release-cycles?query="+urlstr;
		  HttpGet releaserequest = new HttpGet(URL);
		  releaserequest.addHeader("Cookie", cookie);
		  releaserequest.addHeader("Cookie", SessionID);
		  releaserequest.addHeader("Accept", "application/json");

		  BufferedReader brd = new BufferedReader(new InputStreamReader(client.execute(releaserequest).getEntity().getContent()));
		  System.out.println("Output  .... "); // Print URL content
		  String respStr = "";
		  String output;
		  while ((output = brd.readLine()) != null) {
		   respStr = respStr + output;
		   System.out.println(respStr);
		  }
		  brd.close();
				 
			  // Each entry is "id|name"; cycleNameHolds and the payload builder below depend on
			  // that layout.
			  ArrayList<String> rel_cycle = new ArrayList<String>();
			  String rel_cycle_id = "";
			  String rel_cycle_name = "";
				JSONObject jsonObjData = new JSONObject(respStr);
				JSONArray entobj = jsonObjData.getJSONArray("entities");
				for (int j = 0; j < entobj.length(); j++) {	
						JSONObject fieldobj = (JSONObject) entobj.get(j);
						System.out.println(fieldobj.get("Fields"));	
						
						JSONArray fieldvalues = (JSONArray)fieldobj.get("Fields");
						for (int k = 0; k < fieldvalues.length(); k++) {
							JSONObject fieldentry = (JSONObject) fieldvalues.get(k);
							// Get values for Name
							if (fieldentry.get("Name").toString().equalsIgnoreCase("name")){
								JSONArray actvalue = (JSONArray) fieldentry.get("values");
								JSONObject thevalue = (JSONObject) actvalue.get(0);
								System.out.println(thevalue.get("value").toString());
								rel_cycle_name = thevalue.get("value").toString();
							} else 
								// Get values for ID
							if (fieldentry.get("Name").toString().equalsIgnoreCase("id")){
									JSONArray actvalue = (JSONArray) fieldentry.get("values");
									JSONObject thevalue = (JSONObject) actvalue.get(0);
									System.out.println(thevalue.get("value").toString());	
									rel_cycle_id = thevalue.get("value").toString();
							} 	  				
						}
						
						// A cycle is recorded only once both its name and its id are non-empty.
						if ((rel_cycle_name.length() >0) && (rel_cycle_id.length()>0)) {
							rel_cycle.add(rel_cycle_id+"|"+rel_cycle_name);
						}
					
				}
				 // Get the cycle id for this sprint
				int count = 0;
				String updatepayload = "";
				// Each comma-separated sprint is tested against every cycle. Example: "S1,S2" with
				// cycles "5|Rel S1" and "6|Rel S2" builds {"value": "5"},{"value": "6"}. A cycle
				// matching two sprints is added twice.
				if (jiraSprint.contains(",")) {
					String[] splitjiraSprint = jiraSprint.split(",");
					for (int j=0;j<splitjiraSprint.length;j++) {
						for (int i=0;i<rel_cycle.size();i++) {
							if (cycleNameHolds(rel_cycle.get(i), splitjiraSprint[j])){
								String[] splitrel_cycle = rel_cycle.get(i).split("[|]");
								if (count==0) {
									updatepayload = "{\"value\": \""+splitrel_cycle[0]+"\"}";	
									count++;
								} else {
									updatepayload = updatepayload + ","+"{\"value\": \""+splitrel_cycle[0]+"\"}";
								}
		        			}	
						} 							
					}		
				} else {
					for (int i=0;i<rel_cycle.size();i++) {
						if (cycleNameHolds(rel_cycle.get(i), jiraSprint)){
							String[] splitrel_cycle = rel_cycle.get(i).split("[|]");
							if (count==0) {
								updatepayload = "{\"value\": \""+splitrel_cycle[0]+"\"}";
								count++;
							} else {
								updatepayload = updatepayload + ","+"{\"value\": \""+splitrel_cycle[0]+"\"}";
							}
							
	        			}	
					} 
				}
				// No matching cycle is reported as success, so it does not hold back the sync
				// date.
				if (updatepayload.equals("")) {
					System.out.println("No release cycle for sprint " + jiraSprint + ": requirement " + sourceID + " not updated");
					updated = true;
				} else {
				// For example: {"Fields": [{"Name": "target-rcyc","values": [{"value": "5"}]}]}.
				String payload =  "{\"Fields\": [{\"Name\": \"target-rcyc\",\"values\": ["+ updatepayload + "]}]}";
				URL = ALMurl + "/qcbin/rest/domains/" + ALMdomain+ "/projects/" + ALMproject+ "/requirements/"+sourceID;
				HttpPut updaterequest = new HttpPut(URL);
				updaterequest.addHeader("Cookie", cookie);
				updaterequest.addHeader("Cookie", SessionID);
				updaterequest.addHeader("content-type", "application/json");							
				StringEntity payloadParams = new StringEntity(payload);
				updaterequest.setEntity(payloadParams);
				
				HttpResponse updateResponse = client.execute(updaterequest);
				BufferedReader brp = new BufferedReader(new InputStreamReader(updateResponse.getEntity().getContent()));
				System.out.println("Output  .... "); // Print URL content
				String respStrp = "";
				String outputp;
				while ((outputp = brp.readLine()) != null) {
					respStrp = respStrp + outputp;
					System.out.println(outputp);
				}
				brp.close();
				
				System.out.println(updateResponse);
				// Only status 200 counts as updated; any other code makes main keep the old sync
				// date.
				updated = updateResponse.getStatusLine().getStatusCode() == 200;
				}
		  
		  // The cookie and session id are joined with '|' for almKillSession; this is skipped when
		  // an earlier step threw.
		  almKillSession(cookie + '|' + SessionID);
		 } catch (Exception e) {
		  System.out.println(e.getMessage());
		 }
		 return updated;
	}
		 
	/** Whether the name part of an "id|name" release cycle holds the sprint name as whole words. */
	private static boolean cycleNameHolds(String idAndName, String sprint) {
		// Padding with spaces lets a sprint at the start or end of the name meet \W; Pattern.quote
		// makes the sprint literal. "7|Sprint 10" matches "Sprint 10" but not "Sprint 1", because
		// '0' is not \W. Split limit 2 keeps any '|' inside the name.
		return (" " + idAndName.split("[|]", 2)[1] + " ").matches("(?s).*\\W" + Pattern.quote(sprint) + "\\W.*");
	}

	/**
	 * Fetches one issue and returns its sprint names through getJiraValue; the body is parsed only
	 * when it starts with '{', otherwise "" is returned.
	 */
	private static String getJiraSprint(String jiraID) {
		String thevalue = "";
		try {
			client = HttpClientBuilder.create().build();
			String url2 = JIRAurl + "/rest/api/2/issue/" + jiraID;
			
			HttpGet request = new HttpGet(url2);
			String encoded = javax.xml.bind.DatatypeConverter
					.printBase64Binary(JIRAuser_password.getBytes());
			request.addHeader("Authorization", "Basic " + encoded);
			request.addHeader("content-type", "application/json");
			client.execute(request);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(client.execute(request)
							.getEntity().getContent()));

			String respStr = "";
			String output;
			while ((output = br.readLine()) != null) {
				respStr = respStr + output;
			}
			br.close();
			
			if (respStr.startsWith("{")) {
				JSONObject jsonObjData = new JSONObject(
						respStr);			
				// Get the custom fields defined
				thevalue = getJiraValue(jsonObjData,"sprint");
			}
			System.out.println("---------------------------->"+thevalue);
			br.close();			
			System.out.println("");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return thevalue;
	}
	
	/**
	 * Scans every field whose name equals fieldnamestring or contains "custom". A JSONObject field
	 * yields its own property named fieldnamestring. A String field whose name matches yields its
	 * text. In arrays, legacy sprint strings containing the class name are parsed. A later match
	 * replaces an earlier one, except that sprint names are appended.
	 */
	private static String getJiraValue(JSONObject jsonObjData,String fieldnamestring) {
		
		String value ="";
		if (fieldnamestring.equalsIgnoreCase("sprint")) {
			// "sprint" is mapped to this class name because legacy sprint values are strings that
			// begin with it.
			fieldnamestring = "com.atlassian.greenhopper.service.sprint.Sprint";
		}
		try {
			JSONObject obj = (JSONObject) jsonObjData.get("fields");
			JSONArray fieldnames = obj.names();
			for(int i=0; i < fieldnames.length(); i++) {
				 // Read each data value.
				Object fieldValue = obj.get(fieldnames.getString(i));
				String dataType = fieldValue.getClass().getSimpleName();
				// Every custom field is visited because the sprint field's id differs between
				// installations.
				if ((fieldnamestring.equalsIgnoreCase(fieldnames.getString(i))) || (fieldnames.getString(i).contains("custom"))){
					try {
						if (dataType.equalsIgnoreCase("JSONObject")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
							 JSONObject json2 = (JSONObject) obj.get(fieldnames.getString(i));
							 // Throws when the object lacks that property; the inner catch prints
							 // it and the scan goes on.
							 value = json2.get(fieldnamestring).toString();								 
						 }
						 // Code to handle this JSONArray.
						if (dataType.equalsIgnoreCase("JSONArray")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);	
							JSONArray json2 = (JSONArray) obj.get(fieldnames.getString(i));
							System.out.println(json2.length());
							if (json2.length()>0) {								
								for (int j=0;j<json2.length();j++) {
									Object arrayItem = json2.get(j);
									String itemType = arrayItem.getClass().getSimpleName();
									System.out.println(itemType);
									if (itemType.equalsIgnoreCase("Null")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("Integer")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("Long")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("Float")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("Double")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("Boolean")) {
										continue;
									}
									if (itemType.equalsIgnoreCase("String")) {
										if (arrayItem.toString().contains(fieldnamestring)){
											System.out.println(arrayItem);											
											int pos = arrayItem.toString().indexOf("[");
											int pos2 = arrayItem.toString().indexOf("]");										
											// Takes the text between the first '[' and the first
											// ']', e.g. "id=3,state=ACTIVE,name=Sprint 4", splits
											// it on commas and keeps the trimmed text after '='
											// from each piece containing "name", giving "Sprint
											// 4".
											String thecustdata =  arrayItem.toString().substring(pos+1, pos2);
											String[] splitdata = thecustdata.split("[,]");
											for (int d=0;d<splitdata.length;d++){	
												if (splitdata[d].contains("name")){
													 String[] thedata = splitdata[d].split("=");
													 String TheSprintName = thedata[1].trim();
					        						 System.out.println ("Jira Sprint Value:"+ TheSprintName);
					        						 // Names from several sprint entries are joined with
					        						 // commas, e.g. "Sprint 3,Sprint 4".
					        						 if (value.length()>0) {
					        								value = value+","+TheSprintName;
					        						 } else {
					        								value = TheSprintName ;
					        						 }
					        					}						
					        		         }      
											System.out.println("");
										}										 
									}									
								}														 
						     }
						}	
						// Values of these types are only logged and never set the result.
						if (dataType.equalsIgnoreCase("Null")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("Integer")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("Long")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("Float")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("Double")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("Boolean")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							 
						}
						if (dataType.equalsIgnoreCase("String")) {
							System.out.println(fieldnames.getString(i)+"-->"+dataType);							
							// Logic her to read custom data values
							if (fieldnames.getString(i).equalsIgnoreCase(fieldnamestring)){
								value = fieldValue.toString();
							}	
						}		 
					} catch (Exception ex) {
						// A failure on one field is printed and the scan continues with the next
						// field.
						System.out.println("Sprint Not found it custom field");
					}
				}											
			}
			return value;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	
	
	/**
	 * Expects "cookie|sessionId". Splitting with limit -1 keeps an empty session id as a second
	 * element, so the indexing below does not fail. It sends a DELETE to the site session and then
	 * a GET to logout; each failure is printed and never thrown.
	 */
	private static void almKillSession(String cookie_sessionid) {
		String[] splitstr = cookie_sessionid.split("[|]", -1);
		String cookie = splitstr[0];
		String SessionID = splitstr[1];
		// Kill the session
		String URL = ALMurl + "/qcbin/rest/site-session";
		HttpDelete deleteRequest = new HttpDelete(URL);
		deleteRequest.addHeader("Cookie", cookie);
		deleteRequest.addHeader("Cookie", SessionID);
		deleteRequest.addHeader("content-type", "application/json");
		try {
			client.execute(deleteRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		URL = ALMurl + "/qcbin/authentication-point/logout";
		HttpGet logoutRequest = new HttpGet(URL);
		String encoded = javax.xml.bind.DatatypeConverter
				.printBase64Binary(ALMuser_password.getBytes());

		logoutRequest.addHeader("Authorization", "Basic " + encoded);
		logoutRequest.addHeader("content-type", "application/json");
		try {
			String code = client.execute(logoutRequest).toString();
			System.out.println(code);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("Logout Session");

	}

}
