/*
 * Reads a property file, signs in to the server at Octaneurl with a client ID and secret, and
 * pages through the items of OctaneType that match OctaneQuery, reading each item's jiraUDF field
 * and release. For each item whose jiraUDF value is not null, getJiraSprint fetches that issue
 * from JIRAurl and getJiraValue pulls a sprint name out of its custom fields. Each such item gets
 * a row in the SummaryFile CSV, and only when Fix equals FIX, ignoring case, does
 * updateOctaneSprint look up a sprint of that name in the item's release and PUT it onto the item.
 * Methods share state through static fields: getPropValues fills the settings, and
 * authenticatewithOctane and getJiraSprint each replace the shared client, so getPropValues must
 * run first and a sign-in must precede requests to Octaneurl.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.IntPredicate;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so one run driven by main holds its settings and HTTP client in the
 * fields below.
 */
public class UpdateJiraSprintToOctaneHF {

	/**
	 * Shared by every HTTP call; authenticatewithOctane and getJiraSprint each replace it with a
	 * freshly built client, so a request uses whichever client was built last.
	 */
	static HttpClient client = null;
	static String Octaneurl = "";
	/**
	 * OCTANE_USER and LWSSO_COOKIE_KEY are filled by authenticatewithOctane from the text of the
	 * sign-in response.
	 */
	static String OCTANE_USER="";
	static String LWSSO_COOKIE_KEY="";
	/**
	 * Built in main as Octaneurl plus the sign-in path; it must be set before
	 * authenticatewithOctane runs.
	 */
	static String TOKEN_REQUEST_URL = "";
	/**
	 * CLIENT_ID and CLIENT_SECRET come from the property file and are stripped of control and
	 * non-ASCII characters in main before use.
	 */
	static String CLIENT_ID = "";
	static String CLIENT_SECRET = "";
	static String theWorkspace="";
	static String outputReport="";
	static String fix="";
	static String limit="";
	static String sharedSpace="";
	static String resolutionDateUDF="";
	static String OctaneType="";
	static String resolutionUDF="";
	/**
	 * Name of the field on each queried item that holds the issue key; it is requested in the
	 * fields list and read back from every record.
	 */
	static String jiraUDF="";
	static String JIRAurl="";
	static String serverport2="";
	static String logintype="";
	/**
	 * Sent as Basic credentials to JIRAurl, so it must hold the user and password in user:password
	 * form.
	 */
	static String user_password="";
	static String jiraartefact="";
	/**
	 * Compared case-insensitively with FIX: a match writes sprints back, anything else runs in
	 * report-only mode.
	 */
	static String Fix="";
	/**
	 * Raw query text; main wraps it in double quotes and URL-encodes it before appending it to the
	 * item list request.
	 */
	static String OctaneQuery="";
	/**
	 * Path of the CSV written by main, with one JiraID,OctaneID,Sprint row per item that has an
	 * issue key.
	 */
	static String SummaryFile="";

	/**
	 * Opened in main after the properties load; closed at the end of the run or in main's catch
	 * block.
	 */
	static BufferedWriter brwrite = null;

	/**
	 * args[0] is passed as the delimiter and args[1] as the property file path; with fewer than
	 * two arguments the array access throws and the catch below prints the trace.
	 */
	public static void main(String[] args) throws Exception {
		try {
			// Get Props
			boolean validprops=getPropValues(args[0],args[1]);
			if(validprops){
				// Open file for writing
				brwrite = new BufferedWriter(new FileWriter(SummaryFile));
				brwrite.write("JiraID,OctaneID,Sprint");
				brwrite.newLine();
				TOKEN_REQUEST_URL=Octaneurl+"/authentication/sign_in";
				// Clean up poorly formatted Client credentials
				CLIENT_ID=UpdateJiraSprintToOctaneHF.stripChars(CLIENT_ID, c -> c>31&&c<127).trim();
				CLIENT_SECRET=UpdateJiraSprintToOctaneHF.stripChars(CLIENT_SECRET, c -> c>31&&c<127).trim();
				System.out.println("Step 1: Authenticate with Client ID & Client Secret");
				System.out.println("********************************************************************************");
				// Builds a new shared client and signs in; every later request to Octaneurl in
				// this branch depends on it.
				boolean authed=UpdateJiraSprintToOctaneHF.authenticatewithOctane();
				if(authed){
					System.out.println("Authenticated");
					System.out.println("********************************************************************************");
					System.out.println("********************************************************************************");
					// Prints every workspace id and name in the shared space; the run continues
					// with theWorkspace as configured.
					findworkspace(theWorkspace);
					// Get Jiraid from Octane based of Query event type defect
					String thequery="\""+OctaneQuery+"\"";
					System.out.println("Using Octane Query-->"+thequery);
					System.out.println("********************************************************************************");
					// The one-argument URLEncoder.encode uses the platform default charset and
					// turns spaces into plus signs.
					String urlstr=URLEncoder.encode(thequery);
					// page by page, until all items of the query are read
					JSONArray jsonArray = new JSONArray();
					// Starting total at 1 forces the first request; afterwards it holds
					// total_count, and the offset is the count of items already collected. With
					// total_count 250 and a server page of 100, offsets 0, 100 and 200 are
					// requested and the loop ends at 250.
					int total=1;
					while (jsonArray.length()<total) {
					HttpGet request = new HttpGet(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"?fields="+jiraUDF+",release&offset="+jsonArray.length()+"&query="+urlstr);
					System.out.println("Octane Request-->"+request);
					System.out.println("********************************************************************************");
					request.addHeader("content-type", "application/json");
					// The whole response body is read line by line into one string before it is
					// parsed.
					BufferedReader br = new BufferedReader(new InputStreamReader((client.execute(request).getEntity().getContent())));
					String output;
					System.out.println("Output  .... ");
					String respStr="";
					while ((output = br.readLine()) != null) {
						respStr+=output;
					}
					br.close();
					System.out.println(respStr);
					JSONObject jsonObjData = new JSONObject(respStr.trim());
					JSONArray page = (JSONArray) jsonObjData.get("data");
					// Appends each item of this page, so the length of jsonArray doubles as the
					// next offset.
					page.forEach(jsonArray::put);
					// An empty page sets total to 0, which ends the loop even if total_count
					// reports more items.
					total=page.length()>0 ? jsonObjData.getInt("total_count") : 0;
					}
					System.out.println("Number of Records:"+jsonArray.length());
					// Loop around defect records
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);
						String ID = json.get("id").toString();
						System.out.println(ID);
						// Get Jira ID data from Octane
						String JIRAID=json.get(jiraUDF).toString();
						// Get Release ID data from Octane defect
						System.out.println("-->"+JIRAID);
						String TheRelease=json.get("release").toString();
						// When release is null or not an object, the empty default makes releaseID
						// the empty string.
						JSONObject releaseData=json.optJSONObject("release", new JSONObject());
						System.out.println("-->"+releaseData.optString("id"));
						String releaseID=releaseData.optString("id");
						// Get Sprint value information from JIRA about the  extracting Jira ID in Octane 
						if(!JIRAID.equalsIgnoreCase("null")){
							System.out.println("Getting Sprint");
							// Replaces the shared client, so updateOctaneSprint signs in again
							// before its requests to Octaneurl.
							String JiraSprint=getJiraSprint(JIRAID);					
							System.out.println("Sprint:"+JiraSprint);
							// Now Update Octane with Sprint value
							
							if(Fix.equalsIgnoreCase("FIX")){
								System.out.println("Updating Octane ID:"+ID+" -->Sprint Value:"+JiraSprint);
								// The row is written before any update, so the CSV lists the
								// sprint read from the issue whether or not the write-back
								// succeeds.
								brwrite.write(JIRAID+","+ID+","+JiraSprint);
								brwrite.newLine();
								// An empty sprint means none was found or the issue request
								// failed, so no PUT is attempted.
								if(!JiraSprint.equals("")){
									updateOctaneSprint(ID,releaseID,JiraSprint);
								}
								else{
									System.out.println("Nothing to Update");
								}
							}
							else{
								// Report-only mode writes the same CSV row but sends no request to
								// change the item.
								System.out.println("Test: JIRA ID: "+JIRAID+", Octane ID:"+ID+" -->Sprint Value:"+JiraSprint);
								brwrite.write(JIRAID+","+ID+","+JiraSprint);
								brwrite.newLine();

							}
						}
					}
				}
				else{
					System.out.println("Failed to authenticate!!!!");
				}
				// Closed here on the normal path; an exception instead reaches the catch, which
				// closes the writer if it was opened.
				brwrite.close();
			}
			else{
				System.out.println("Check property Bag");
			}
			System.out.println("--------->Done");
		} catch(Exception e){
			e.printStackTrace();
			if(brwrite!=null){
				brwrite.close();
			}
		} 
	}


	

	
	/*
	 * Get Props from PropertyBag
	 */
	public static boolean getPropValues(String delimiter, String propfile) throws IOException {

		// Loads the settings into the static fields and returns true only when the file loads and
		// every key read below exists; any exception is printed and gives false.
		boolean foundfile=false;
		try {
			// Get properties
			new FileInputStream(propfile).close();
			// The stream opened and closed just above throws FileNotFoundException for a missing
			// file, which the catch turns into a false return.
			PropertiesConfiguration config = new PropertiesConfiguration();
			// With delimiter parsing off, a value containing commas, such as a query, is kept as
			// one string.
			config.setDelimiterParsingDisabled(true);
			config.setListDelimiter(':');
			config.setFile(new File(propfile));
			config.load();

			// A missing key makes getProperty return null and toString throw, so the method
			// returns false; fields assigned before that point keep their new values.
			Octaneurl=config.getProperty("Octaneurl").toString();
			CLIENT_ID=config.getProperty("CLIENT_ID").toString();
			CLIENT_SECRET=config.getProperty("CLIENT_SECRET").toString();
			sharedSpace=config.getProperty("sharedSpace").toString();
			theWorkspace=config.getProperty("theWorkspace").toString();
			jiraUDF=config.getProperty("jiraUDF").toString();
			OctaneType=config.getProperty("OctaneType").toString();
			JIRAurl=config.getProperty("JIRAurl").toString();
			logintype=config.getProperty("JIRAlogintype").toString();
			user_password=config.getProperty("JIRAuserpassword").toString();
			OctaneQuery=config.getProperty("OctaneQuery").toString();
			Fix=config.getProperty("Fix").toString();
			SummaryFile=config.getProperty("SummaryFile").toString();
			
			// Reached only after every read above succeeded.
			foundfile=true;

		} catch (Exception e) {
			System.out.println("Exception: " + e);
		}
		return foundfile;
	}



	/*
	 * Strip Special Carachter from String
	 */
	static String stripChars(String s, IntPredicate include) {
		// Walks code points rather than chars, so a surrogate pair is tested as one character, and
		// kept points are rebuilt with appendCodePoint. With the predicate from main, "a", an
		// accented e and "b" give "ab".
		return s.codePoints()
				.filter(include::test)
				.collect(StringBuilder::new,
						StringBuilder::appendCodePoint,
						StringBuilder::append)
				.toString();
	}

	
	/*
	 * Update Sprint value in Octane
	 */
	private static void  updateOctaneSprint(String sourceID, String releaseID,String jiraSprint) {
		// Finds the sprint in the item's release whose name matches jiraSprint and points item
		// sourceID of OctaneType at it; results are only printed, and any exception is printed and
		// swallowed.
		try{
			String SprintID="";			
			// Authenticate --------------------------------------------------------------------------------------------
			boolean authed1=authenticatewithOctane();
			if(authed1){
				System.out.println("Authenticated");
			}			
			// Selects sprints whose release has id releaseID; for releaseID 1001 the query reads
			// release EQ {id EQ ^1001^}, wrapped in double quotes.
			String thequery="\"release  EQ {id EQ ^"+releaseID+"^}\"";
			
			String urlstr=URLEncoder.encode(thequery);
			HttpGet request = new HttpGet(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/sprints?fields=name&query="+urlstr);
			System.out.println("Octane Request-->"+request);
			System.out.println("********************************************************************************");
			request.addHeader("content-type", "application/json");
			BufferedReader br = new BufferedReader(new InputStreamReader((client.execute(request).getEntity().getContent())));
			String output;
			System.out.println("Output  .... ");
			String respStr="";
			while ((output = br.readLine()) != null) {
				respStr+=output;
			}
			br.close();
			JSONObject jsonObjData = new JSONObject(respStr);
			JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
			System.out.println("Number of Sprints in Release "+releaseID+":"+jsonArray.length());
			// Loop around Sprint records in Release
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				String ID = json.get("id").toString();
				// Get Sorint Name
				String SprintName=json.get("name").toString();
				SprintName=SprintName.trim();
				jiraSprint=jiraSprint.trim();
				// comparison to match Sprint value from Jira in Octane
				if(SprintName.equalsIgnoreCase(jiraSprint)){
					System.out.println("-->"+ID+":"+SprintName);					
					SprintID=ID;
				}
			}
			// Now update
			if(!SprintID.equals("")){
				// Authenticate --------------------------------------------------------------------------------------------
				boolean authed2=authenticatewithOctane();
				if(authed2){
					System.out.println("Authenticated");
				}
				HttpPut request2 = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"/"+sourceID);
				request2.addHeader( "content-type", "application/json;charset=UTF-8" );
				StringEntity params =new StringEntity("{\"sprint\":{\"type\":\"sprint\",\"id\":\"" + SprintID + "\"},\"id\":\"" + sourceID + "\"}");


				// send the requests und get the responses
				request2.setEntity(params);
				HttpResponse response = client.execute(request2);

				// determine the status code
				int responsecode=response.getStatusLine().getStatusCode();
				if(responsecode==200){
					System.out.println("------------->"+sourceID+"  "+jiraSprint+" successfully updated -->"+responsecode);
				}
				else{
					System.out.println("ISSUE------------->"+sourceID+"   "+jiraSprint+" NOT updated -->"+responsecode);
				}
			}
			else{
				// No sprint of that name exists in the release, so the item keeps its current
				// sprint.
				System.out.println("ISSUE------------->"+sourceID+"   "+jiraSprint+" NOT updated as sprint not in release");
			}
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
	}
	/*
	 * Authenticate with Defect Jira and return Sprint data
	 */
	private static String  getJiraSprint(String jiraID) {

		// Fetches one issue from the REST issue endpoint at JIRAurl and returns the sprint name
		// getJiraValue finds, or an empty string for a non-JSON body or any exception.
		String thevalue="";
		try
		{

			// Replaces the shared client; any request to Octaneurl made afterwards needs a fresh
			// sign-in.
			client = HttpClientBuilder.create().build();
			String url =JIRAurl+"/rest/api/2/issue/"+jiraID;

			HttpGet request = new HttpGet(url);

			// Set the auth in the header
			String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());
			// The Basic auth value is the base64 of user_password's bytes in the platform default
			// charset.
			request.addHeader( "Authorization", "Basic "+encoded );
			request.addHeader( "content-type", "application/json" );
			// get the response
			client.execute(request);
			BufferedReader br = new BufferedReader(new InputStreamReader((client.execute(request).getEntity().getContent())));
			String output;
			String respStr="";
			while ((output = br.readLine()) != null) {
				respStr+=output;
			}
			br.close();

			// Test if response is JSon or website
			if(respStr.startsWith("{")){
				// Only a body starting with a brace is parsed; a login or error page leaves the
				// result empty.
				JSONObject jsonObjData = new JSONObject(respStr);
				thevalue=getJiraValue(jsonObjData, "sprint");
			}

			System.out.println("---------------------------->"+thevalue);
			br.close();
			System.out.println("");
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		return thevalue;

	}
		

	/*
	 * Decode returned Jira data
	 */
	private static String getJiraValue(JSONObject jsonObjData, String fieldnamestring) {
		// Scans the issue's fields object for a sprint name; the text sprint is swapped for the
		// full sprint class name that the serialized sprint entries contain.
		String value="";
		if(fieldnamestring.equalsIgnoreCase("sprint")){
			fieldnamestring="com.atlassian.greenhopper.service.sprint.Sprint";
		}
		
		try{
			// A response without fields throws here, the outer catch prints it, and the empty
			// value is returned.
			JSONObject obj = (JSONObject) jsonObjData.get("fields");
			JSONArray fieldnames=obj.names();
			for(int i=0 ; i < fieldnames.length();i++){
				Object fieldValue=obj.get(fieldnames.getString(i));
				String dataType=fieldValue.getClass().getSimpleName();
								
				// Only the requested field and fields whose names contain custom are examined;
				// each one can overwrite value, so the last match found wins.
				if(fieldnamestring.equalsIgnoreCase(fieldnames.getString(i)) || fieldnames.getString(i).contains("custom")){
					try{
						// For an object field, value becomes its member named after the class
						// name; if that member is missing, get throws and the inner catch logs it
						// and moves on to the next field.
						if(dataType.equalsIgnoreCase("JSONObject")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
							JSONObject fieldObject = (JSONObject) (obj.get(fieldnames.getString(i)));
							value=fieldObject.get(fieldnamestring).toString();								
							
						}
						if(dataType.equalsIgnoreCase("JSONArray")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
							JSONArray fieldArray = (JSONArray) (obj.get(fieldnames.getString(i)));
							System.out.println(fieldArray.length());
							if(fieldArray.length()<1){
							}
							else{
								for(int j=0; j < fieldArray.length();j++){
									Object element=fieldArray.get(j);
									String elementType=element.getClass().getSimpleName();
									System.out.println(elementType);
									
									if(elementType.equalsIgnoreCase("Null")){
									}
									if(elementType.equalsIgnoreCase("Integer")){
									}
									if(elementType.equalsIgnoreCase("Long")){
									}
									if(elementType.equalsIgnoreCase("Float")){
									}
									if(elementType.equalsIgnoreCase("Double")){
									}
									if(elementType.equalsIgnoreCase("Boolean")){
									}

									
									if(elementType.equalsIgnoreCase("String")){
										// Sprint entries look like "...Sprint@...[...,name=...,...]"
										if(element.toString().contains(fieldnamestring)){
											System.out.println(element);
											int pos=element.toString().indexOf("[");
											int pos2=element.toString().indexOf("]");
											String thecustdata=element.toString().substring(pos+1, pos2);
											String[] splitdata=thecustdata.split("[,]");
											for(int d=0; d < splitdata.length;d++){
												// Any piece containing the letters name matches, so
												// the last such piece in the last matching entry
												// sets value.
												if(splitdata[d].contains("name")){
													String[] thedata=splitdata[d].split("=");
													String TheSprintName=thedata[1].trim();
													System.out.println("Jira Sprint Value:"+TheSprintName);
													value=TheSprintName;
												}
											}
											System.out.println("");
										}
										
									}
															
								}
							}
								
						}
						// The remaining type checks only log the field's name and type.
						if(dataType.equalsIgnoreCase("Null")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("Integer")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("Long")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("Float")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("Double")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("Boolean")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

						if(dataType.equalsIgnoreCase("String")){
							System.out.println(fieldnames.getString(i)+"-->"+dataType);
						}

					}
					catch(Exception ex){
						System.out.println("Sprint Not found it custom field");
					}
				}
			}
			// Returns the last value set, or an empty string when no examined field held a sprint.
			return value;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return value;
	}
	


	/*
	 * Update Resolution Date
	 */
	private static int  updateResolutionDate(String sourceID, String OctaneUDF, String resolvedDate) {
		// Signs in, then sets the field named OctaneUDF on item sourceID of OctaneType to the
		// reformatted resolvedDate; returns the HTTP status, or 0 when anything throws.
		int res=0;
		try{

			// Authenticate --------------------------------------------------------------------------------------------
			boolean authed=authenticatewithOctane();
			if(authed){
				System.out.println("Authenticated");
			}
			// Update association 
			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"/"+sourceID);
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );

			// add entity
			DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
			// resolvedDate must match the pattern with milliseconds and an offset such as Z or
			// +01, otherwise parse throws and 0 is returned; toString then writes the value in
			// ISO-8601 form.
			ZonedDateTime zdt = ZonedDateTime.parse(resolvedDate, dtf);
			String thedate=zdt.toString();
			System.out.println(thedate);
			StringEntity params =new StringEntity("{\""+OctaneUDF+"\": \""+thedate+"\"}");


			// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}
	
	
	/*
	 * Update Release
	 */
	private static int  updateRelease(String sourceID, String targetrel,String wrkpsce) {
		// PUTs a release reference onto defect sourceID in workspace wrkpsce and returns the
		// status code, or 0 on exception; it does not sign in first, so it relies on the current
		// shared client.
		int res=0;
		try{
			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wrkpsce+"/defects/"+sourceID);
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );
			System.out.println("{\"release\":{\"type\":\"release\",\"id\":\"" + targetrel + "\"},\"id\":\"" + sourceID + "\"}");

			// add entity
			StringEntity params =new StringEntity("{\"release\":{\"type\":\"release\",\"id\":\"" + targetrel + "\"},\"id\":\"" + sourceID + "\"}");
				// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}
	
	/*
	 *  Update Sprint on Octane	 
	 */
	private static int  updateSprint(String sourceID, String targetSprint,String wrkpsce) {
		// Works like updateRelease but sets the sprint reference, so targetSprint must be a sprint
		// id, not a name.
		int res=0;
		try{

			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wrkpsce+"/defects/"+sourceID);
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );

			// add entity
			System.out.println("{\"sprint\":{\"type\":\"sprint\",\"id\":\"" + targetSprint + "\"},\"id\":\"" + sourceID + "\"}");
			StringEntity params =new StringEntity("{\"sprint\":{\"type\":\"sprint\",\"id\":\"" + targetSprint + "\"},\"id\":\"" + sourceID + "\"}");

			// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}

	
	/*
	 *  Get List Values	 
	 */
	private static String  getListvalue(String id,String wksp) {
		// Returns the name of list node id in workspace wksp, or an empty string if the request or
		// parsing fails.
		String wrkspName="";
		try{

			HttpGet request = new HttpGet(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/list_nodes/"+id+"?fields=name");
			request.addHeader( "content-type", "application/json" );
			BufferedReader br = new BufferedReader(new InputStreamReader((client.execute(request).getEntity().getContent())));
			String output;
			System.out.println("Output  .... ");
			String respStr="";
			while ((output = br.readLine()) != null) {
				respStr+=output;
				System.out.println(output);
			}
			br.close();
			JSONObject jsonObjData = new JSONObject(respStr);
			wrkspName=jsonObjData.get("name").toString();
			return wrkspName;
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return wrkspName;
	}
	
	
	/*
	 *  Find Workspace Name	 
	 */
	private static String  findworkspace(String spacename) {
		// Spaces, slashes and backslashes in the name become underscores, so "Team A/B" gives
		// Team_A_B, which is only printed.
		spacename=spacename.trim();
		spacename=spacename.replace(" ", "_");
		spacename=spacename.replace("/", "_");
		spacename=spacename.replace("\\", "_");
		System.out.println("Finding-->"+spacename);
		String wrkID="";
		try{
			HttpGet request = new HttpGet(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces?fields=name");
			request.addHeader( "content-type", "application/json" );
			BufferedReader br = new BufferedReader(new InputStreamReader((client.execute(request).getEntity().getContent())));
			String output;
			System.out.println("Output  .... ");
			String respStr="";
			while ((output = br.readLine()) != null) {
				respStr+=output;
				System.out.println(output);
			}
			br.close();
			JSONObject jsonObjData = new JSONObject(respStr);
			System.out.println("Number of fields:"+jsonObjData.get("total_count"));
			JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
			// Loop around Child records
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				String ID = json.get("id").toString();
				System.out.println(ID);
				String name=json.get("name").toString();
				System.out.println(name+":"+ID);
			}
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return wrkID;
	}

	/*
	 * Authenticate with Octane Server
	 */
	private static boolean  authenticatewithOctane() {
		// Signs in with the client credentials on a newly built shared client and returns true
		// only on status 200; other statuses and exceptions give false.
		Boolean auth=false;
		try
		{
			// A new client is built on every call, so requests made after this go through the
			// client that performed the sign-in.
			client = HttpClientBuilder.create().build();

			HttpPost request = new HttpPost(TOKEN_REQUEST_URL);

			// add header
			System.out.println("client_id:"+CLIENT_ID+","+"client_secret:"+"****");
			// The secret goes into the request body but is masked in the log line above.
			StringEntity params =new StringEntity("{\"client_id\": \""+ CLIENT_ID +"\",\"client_secret\": \""+ CLIENT_SECRET +"\"}");
			request.addHeader( "content-type", "application/json" );
			request.setEntity(params);

			// Execute the request
			HttpResponse response = client.execute(request);
			if(response.getStatusLine().getStatusCode()==200){
				// Each value is the text after its marker in the response's string form, up to the
				// next semicolon; 12 and 17 are the lengths of the two markers.
				String code=response.toString();
				int pos=code.indexOf("OCTANE_USER=");
				int pos2=code.indexOf(";", pos);
				OCTANE_USER=code.substring(pos+12, pos2);
				System.out.println(OCTANE_USER);
				pos=code.indexOf("LWSSO_COOKIE_KEY=");
				pos2=code.indexOf(";", pos);
				LWSSO_COOKIE_KEY=code.substring(pos+17, pos2);
				System.out.println("LWSSO_COOKIE_KEY received");
				System.out.println("*******************************************");
				auth=true;
			}

		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		return auth;

	}
	

	/*
	 *  Update Milestone and detected in release in Octane	 
	 */
	private static int  updatesourcedefect(String sourceID,String targetMileStone,String wksp,String detected_in_release) {
		// Sets both the milestone and the detected_in_release references on defect sourceID in one
		// PUT; returns the status, or 0 on exception.
		int res=0;
		try{

			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/defects/"+sourceID);
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );
			// add entity
			System.out.println("{\"milestone\":{\"type\":\"milestone\",\"id\":\"" + targetMileStone + "\"},\"detected_in_release\":{\"type\":\"release\",\"id\":\""+detected_in_release+"\"},\"id\":\"" + sourceID + "\"}");
			StringEntity params =new StringEntity("{\"milestone\":{\"type\":\"milestone\",\"id\":\"" + targetMileStone + "\"},\"detected_in_release\":{\"type\":\"release\",\"id\":\""+detected_in_release+"\"},\"id\":\"" + sourceID + "\"}");

			// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}
	
	
	private static int  updatesourceLink2() {
		// Sends linked_items2 with an empty data list to one fixed defect in a fixed workspace;
		// returns the status, or 0 on exception.
		int res=0;
		try{

			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/1005/defects/2285");
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );
			// add entity
			StringEntity params =new StringEntity("{\"type\": \"defect\", \"linked_items2\": {\"data\": []}}");

			// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}

	private static int  updatesourceLink2WrkItem() {
		// Sends the same empty linked_items2 payload through the work_items collection, with
		// subtype defect, for the same fixed ids.
		int res=0;
		try{

			HttpPut request = new HttpPut(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/1005/work_items/2285");
			// add header
			request.addHeader( "content-type", "application/json;charset=UTF-8" );
			// add entity
			StringEntity params =new StringEntity("{\"type\": \"work_item\",\"linked_items2\": {\"data\": []},\"subtype\": \"defect\"}");

			// send the requests und get the responses
			request.setEntity(params);
			HttpResponse response = client.execute(request);

			// determine the status code
			int responsecode=response.getStatusLine().getStatusCode();
			res=responsecode;
			System.out.println(responsecode);
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return res;
	}


	private static JSONObject getDefectDetails(String ID, String[] fields,String wksp) {

		// Returns the named fields of defect ID in workspace wksp as a JSONObject, or null if
		// anything throws.
		JSONObject defectFields = null;
		try {
			// Parm Fields

			String fieldStr="";
			for(int i=0;i< fields.length; i++){
				fieldStr+=fields[i]+",";
			}
			// Drops the trailing comma, so fields name and severity give name,severity; an empty
			// fields array makes substring throw and the method return null.
			fieldStr=fieldStr.substring(0, fieldStr.length()-1);

			HttpGet request = new HttpGet(Octaneurl+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/defects/"+ID+"?fields="+fieldStr);
			// add header
			request.addHeader( "content-type", "application/json" );
			HttpResponse response = client.execute(request);	
			HttpEntity entity = response.getEntity();
			Header encodingHeader = entity.getContentEncoding();

			Charset encoding = encodingHeader == null ? StandardCharsets.UTF_8 : 
				Charsets.toCharset(encodingHeader.getValue());

			// use org.apache.http.util.EntityUtils to read json as string
			String json = EntityUtils.toString(entity, StandardCharsets.UTF_8);
			// Set JSon
			defectFields = new JSONObject(json); 
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return defectFields;

	}



}
