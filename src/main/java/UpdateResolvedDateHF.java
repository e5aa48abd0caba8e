/*
 * Copies resolution dates from an issue server (protocol2/serverport2) into a custom field of
 * items on a work-item server (protocol/serverport). main loads positional arguments into static
 * fields and signs in with a client id and secret. It then pages through items changed since a
 * given date whose resolution-date field is still null and whose resolution is done. For each item
 * that has a linked issue key, it reads that issue's resolutiondate and either PUTs it back or
 * only prints it. Every request goes through the shared static client1, so the order of sign-in,
 * issue lookup and update calls matters.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;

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

public class UpdateResolvedDateHF{

	/**
	 * Shared HTTP client whose default cookie store carries the sign-in session.
	 * authenticatewithOctane and getJiraResolutionDate each replace it with a new client, so
	 * work-item requests made after an issue lookup have no session until authenticatewithOctane
	 * runs again.
	 */
	static HttpClient client1 = null;
    static String protocol ="";
    static String serverport ="";
    /**
     * Filled by authenticatewithOctane from the text of the sign-in response; the shown code only
     * prints this value.
     */
    static String OCTANE_USER = "";
    static String LWSSO_COOKIE_KEY="";
    static String TOKEN_REQUEST_URL="";
    static String CLIENT_ID="";
    static String CLIENT_SECRET="";
    static String theWorkspace ="";
    static String	outputReport="";
    static String	fix="";
    static String limit="";
    static String sharedSpace = "";
    /**
     * Name of the field that is queried for null and later written with the resolution date
     * (args[7]).
     */
    static String resolutionDateUDF="";
    static String     OctaneType="";
    /**
     * Name of the field whose list value must be named done for an item to be selected (args[8]).
     */
    static String resolutionUDF="";
    /**
     * Name of the field holding the linked issue key; it is the only field requested per item
     * (args[9]).
     */
    static String jiraUDF="";
   
    //JIRA 
    static String protocol2 ="";
    static String serverport2 ="";
    static String logintype ="";
    /**
     * Base64-encoded as-is for Basic auth, so it must already be in the user:password form.
     */
    static String user_password = "";
    static String jiraartefact = "";
	
	/**
	 * Needs at least fifteen arguments before the try block: args[0] to args[14] are read there,
	 * and a missing one throws outside the catch. args[6] is the start date or TODAY. args[15]
	 * (FIX or anything else) is read only when an item with a linked key is found.
	 */
	public static void main(final String[] args) throws Exception
	  {
		
		  
		protocol = args[0];
  		serverport= args[1];
	
		// Sign-in endpoint that authenticatewithOctane posts the client credentials to.
		TOKEN_REQUEST_URL =  protocol+"://"+serverport+"/authentication/sign_in";
		
		CLIENT_ID=args[2];
		CLIENT_SECRET=args[3];
		
		 theWorkspace= args[4];
		 sharedSpace = args[5];
		 
		
		 resolutionDateUDF= args[7];
		 resolutionUDF= args[8];
		 jiraUDF = args[9];
		 OctaneType = args[10];
		 
		//JIRA 
		    protocol2 =args[11];
		    serverport2 =args[12];
		    logintype =args[13];
		    user_password = args[14];
		 
		   
		  	 // Only labels are printed here, not the argument values, so secrets are not echoed.
		  	 System.out.println("****************************************");
			 System.out.println("Parameters:");
		     System.out.println("protocol");
		     System.out.println("serverport");
		     System.out.println("TOKEN_REQUEST_URL");
		     System.out.println("CLIENT_ID");
		     System.out.println("CLIENT_SECRET");
		     System.out.println("theWorkspace");
		     System.out.println("outputReport");
		     System.out.println("Date or 'Today'");
			    System.out.println("****************************************");
			    System.out.println("");
		
			 try{
					   System.out.println("Step 1: Authenticate with Client ID & Client Secret" );
					   System.out.println("********************************************************************************");
					   
					   // Sign-in builds a fresh client1 whose cookies authenticate the query
					   // requests in the paging loop below.
					   boolean authed = authenticatewithOctane();
					   if (authed)
					   {
						   System.out.println("Authenticated");
					   System.out.println("********************************************************************************");
					   
					   String theQdate="";
					   
					   if (args[6].equalsIgnoreCase("TODAY"))
					   {
							//Yesterday's date, from midnight.
							            long epoch2 = (System.currentTimeMillis()/1000);
								 		      		     // Steps back 86400 seconds. The date part is then
								 		      		     // formatted in the JVM's default time zone but
								 		      		     // labelled midnight with a zero offset, so the day
								 		      		     // chosen follows local time.
								 		      		     epoch2 = epoch2 - (1*60*60*24);
										 	 theQdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(epoch2*1000L));
										 	 
										 	theQdate=theQdate+"T00:00:00-00:00";
										 	System.out.println(theQdate);
						}
						else
						{
							//Otherwise use the date given on the command line.
							System.out.println("Presume date is in yyyy-mm-ddT00:00:00-00:00");
							// Used verbatim with no format check; a malformed value only shows up
							// as a server error or an empty result.
							theQdate =args[6];
							System.out.println("Using Date-->"+theQdate);
							System.out.println("********************************************************************************");
							
						}
					 
					   
		     
					 	      	
					 	      		
		     		 	      			// Three conditions separated by semicolons, with literal
		     		 	      			// values wrapped in ^ and the whole query in double
		     		 	      			// quotes. For example, fields r_date and res give
		     		 	      			// "last_modified GE ^<date>^;r_date EQ null;res EQ {name
		     		 	      			// EQ ^done^}".
		     		 	      			String thequery = "\"last_modified GE ^"+theQdate+"^;"+resolutionDateUDF+" EQ null;"+resolutionUDF+" EQ {name EQ ^done^}\"";
		     		 	      			System.out.println("Using Octane Query-->"+thequery);
		     		 	      			System.out.println("********************************************************************************");
		     		 	      			
		     		 	      			//URL-encode the query
		     		 	      			String urlstr = URLEncoder.encode(thequery);
		     		 	   	  
					   
					   
		     		 	      		
						         
						         // page by page, until all items of the query are read
						         JSONArray jsonArray = new JSONArray();
						         // Starting at 1 forces the first request. Each page is requested
						         // at offset = items gathered so far, using the server's default
						         // page size. With total_count 250 and pages of 100, the offsets
						         // are 0, 100 and 200, and the loop stops at 250.
						         int total=1;
						         while (jsonArray.length()<total) {
						         HttpGet request21 = new HttpGet(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"?fields="+jiraUDF+"&offset="+jsonArray.length()+"&query="+urlstr);
						         System.out.println("Octane Request-->"+request21);
						         System.out.println("********************************************************************************");
								 request21.addHeader("content-type", "application/json");
								 
								 // Lines are concatenated without separators, which is harmless
								 // for JSON but means the body is held whole in memory.
								 BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));

								 System.out.println("Output  .... ");
								 String output;
								 String respStr = "";
								 while ((output = br.readLine()) != null) {
									 respStr = respStr + output;
								
								 }
							 
							 
								 br.close();
								 JSONObject jsonObjData =  new JSONObject(respStr);
								 JSONArray page = (JSONArray) jsonObjData.get("data");
								 page.forEach(jsonArray::put);
								 // An empty page sets total to 0, ending the loop even if fewer
								 // items came back than total_count promised.
								 total=page.length()>0 ? jsonObjData.getInt("total_count") : 0;
								 }
								 System.out.println("Number of Records:" +jsonArray.length());
								 
								 // Items are processed one by one; an exception on any item falls
								 // to the outer catch and stops the rest.
								 for (int i=0; i < jsonArray.length(); i++) 
							     {
									 
							         JSONObject json2 = jsonArray.getJSONObject(i);
							         String ID = json2.get("id").toString();
							         System.out.println(ID);
							         //Use the attribute to get the Key / id.
							         String JIRAID = json2.get(jiraUDF).toString();
							        
							              System.out.println("-->"+JIRAID);
							              if (JIRAID.equalsIgnoreCase("null")==false)
									               {
									            	 System.out.println("Getting resolution date");
														// Returns "" on any failure, and "null" if the issue
														// has no resolution date. Either value then fails to
														// parse inside updateResolutionDate, which prints
														// the error and returns 0.
														String Jiraresolutiondate = getJiraResolutionDate(JIRAID);
														System.out.println("ResolutionDate:"+Jiraresolutiondate);
														
														//Update Octane
														if (args[15].equalsIgnoreCase("FIX"))
														{
														System.out.println("Updating Octane ID:"+ID+" -->"+resolutionDateUDF+" Value:"+Jiraresolutiondate);
												 	      	// The returned HTTP status is not checked here;
												 	      	// updateResolutionDate prints it itself.
												 	      	updateResolutionDate(ID,resolutionDateUDF,Jiraresolutiondate);
														}else
														{
															System.out.println("Test: JIRA ID: "+JIRAID+", Octane ID:"+ID+" -->"+resolutionDateUDF+" Value:"+Jiraresolutiondate);
									 	      			
														}
														
									               }
							        
							        }
								 
								 
								 }
								 else
								 {
									 System.out.println("Failed to authenticate!!!!");
		     		
	
	     						}
		 
		 System.out.println("--------->Done");
		 }
		 catch(Exception e) {
			 			// Any exception from sign-in, paging or the item loop ends the run here
			 			// after printing the trace.
			 			e.printStackTrace();
		 				}
		 
	  }	
//AUTH WITH JIRA gets the Resolution date
		private static String getJiraResolutionDate(String jiraID) 
		{
					
		
				//Authenticate
					 String thevalue="";
					 
				 try {
				 		// Replacing client1 discards the work-item session cookies;
				 		// updateResolutionDate signs in again for that reason.
				 		client1 = HttpClientBuilder.create().build();
			
				 
								// Reads the whole issue by key; only fields.resolutiondate is used
								// from the response.
								String url2 =  protocol2+"://"+serverport2+"/rest/api/2/issue/"+jiraID;
								HttpGet request1 = new HttpGet(url2); 
								 
										// getBytes uses the platform default charset, so non-ASCII
										// credentials depend on the JVM settings.
										String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());
										
									 request1.addHeader("Authorization", "Basic "+encoded);
							
									 request1.addHeader("content-type", "application/json");
									 client1.execute(request1);
									 
									 BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request1).getEntity().getContent()));
									 String output;
									 String respStr = "";
									 while ((output = br.readLine()) != null) {
										 respStr = respStr + output;
									  
									 }
									 
									
									 br.close();
									 
									 JSONObject jsonObjData =  new JSONObject(respStr);
								
									JSONObject obj = (JSONObject) jsonObjData.get("fields");
									// The text is whatever the server stored, such as a timestamp
									// with milliseconds and offset, or "null".
									thevalue=obj.get("resolutiondate").toString();
									 
									 
									 br.close();
							
									
									 
									 System.out.println("");
					  }
				 	catch(Exception e) {
				 		
				 		// On failure only the message is printed, and the empty thevalue is
				 		// returned.
				 		System.out.println(e.getMessage());
			
				 						//Something Failed!!!!
				 							}
					  	
					  return thevalue;
		}
		
		
		  
		  
		//Update Resolution Date in Octane  
			private static int updateResolutionDate(String sourceID, String OctaneUDF,String resolvedDate) 
			{
				//Authenticate
					 int res = 0;
					 
				 try {
					 	
					 	
					 	// Signs in again on every call because the preceding getJiraResolutionDate
					 	// replaced client1. The result is only printed, and the PUT is sent even
					 	// if sign-in failed.
					 	boolean authed  = authenticatewithOctane();
					 
					 	if (authed==true){System.out.println("Authenticated");}
					 //Update the target
					 			
					 	
					 		 	 	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+theWorkspace+"/"+OctaneType+"/"+sourceID);
					 		 	 	request3.addHeader("content-type", "application/json;charset=UTF-8");

					 		    // The input must be year-month-day, T, hours:minutes:seconds, a
					 		    // dot and three millisecond digits, then an offset. Anything else
					 		    // throws, is caught below, and the method returns 0.
					 		    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
					 		    ZonedDateTime zdt = ZonedDateTime.parse(resolvedDate, dtf);
					 		    // ISO form with a colon in the offset: "+0100" becomes "+01:00", a
					 		    // zero offset becomes Z, and a zero millisecond part is dropped.
					 		    String thedate = zdt.toString();
					 		    System.out.println(thedate);

					 		    
					 		 	 	  // JSON built by concatenation; the field name and value are
					 		 	 	  // inserted without escaping.
					 		 	 	  StringEntity params2 = new StringEntity("{\""+OctaneUDF +"\": \""+thedate+"\"}");
					 		 	 	  
					 		 	 	request3.setEntity(params2);
							          HttpResponse response2 = client1.execute(request3);
							          int responsecode = response2.getStatusLine().getStatusCode();
							        // The caller ignores this status, so failures are visible only
							        // in the printed output.
							        res =  responsecode;
							        System.out.println(responsecode);
							        
							        
							        
										}
					 			
					  	//End Update
					  
					  
					  
				 	catch(Exception e) {
				 		System.out.println(e.getMessage());					 		
				 						//Something Failed!!!!
				 							}
					  	
					  return res;
					  
				}
		    
			
		
		//Update Release in Octane  
			private static int updateRelease(String sourceID, String targetrel,String wrkpsce) 
			{
					 int res = 0;
					 
				 try {
					 	
					 	
					 //Update the target
					 			
					 	
					 		 	 	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wrkpsce+"/defects/"+sourceID);
					 		 	 	request3.addHeader("content-type", "application/json;charset=UTF-8");

					 		 	// The body is printed exactly as sent, so the log shows the
					 		 	// release id and defect id.
					 		 	System.out.println("{\"release\":{\"type\":\"release\",\"id\":\""+targetrel+"\"},\"id\":\""+sourceID+"\"}");
					 		 	 	  StringEntity params2 = new StringEntity("{\"release\":{\"type\":\"release\",\"id\":\""+targetrel+"\"},\"id\":\""+sourceID+"\"}");
					 		 	 	  
					 		 	 	request3.setEntity(params2);
							          HttpResponse response2 = client1.execute(request3);
							          int responsecode = response2.getStatusLine().getStatusCode();
							        res =  responsecode;
							        System.out.println(responsecode);
							        
							        
										}
					 			
					  	//End Update
					  
					  
					  
				 	catch(Exception e) {
				 		System.out.println(e.getMessage());
					 						//Something Failed!!!!
				 							}
					  	
					  return res;
					  
				}
			
			//Update Sprint in Octane  
			private static int updateSprint(String sourceID, String targetSprint,String wrkpsce) 
			{
					 int res = 0;
					 
				 try {
					 	
					 	
					 //Update the target
					 			
					 	
					 		 	 	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wrkpsce+"/defects/"+sourceID);
					 		 	 	request3.addHeader("content-type", "application/json;charset=UTF-8");

					 		 	System.out.println("{\"sprint\":{\"type\":\"sprint\",\"id\":\""+targetSprint+"\"},\"id\":\""+sourceID+"\"}");
					 		 	 	  StringEntity params2 = new StringEntity("{\"sprint\":{\"type\":\"sprint\",\"id\":\""+targetSprint+"\"},\"id\":\""+sourceID+"\"}");
					 		 	 	  
					 		 	 	request3.setEntity(params2);
							          HttpResponse response2 = client1.execute(request3);
							          int responsecode = response2.getStatusLine().getStatusCode();
							        res =  responsecode;
							        System.out.println(responsecode);
							        
							        
										}
					 			
					  	//End Update
					  
					  
					  
				 	catch(Exception e) {
				 		System.out.println(e.getMessage());
					 						//Something Failed!!!!
				 							}
					  	
					  return res;
					  
				}
			//THis gets the list value name from the ID
			    private static  String getListvalue(String id, String wksp) 
			     {
			                 String wrkspName = "";
			                 
			             try {
			                 
			                             // Only the name field is requested, which keeps the
			                             // response small.
			                             HttpGet request21 = new HttpGet(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/list_nodes/"+id+"?fields=name");
			                             request21.addHeader("content-type", "application/json");
			                      
			                             BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
			                             
			                             
			             
			                             
			                             System.out.println("Output  .... ");
			                             String output;
			                             String respStr = "";
			                             while ((output = br.readLine()) != null) {
			                                     respStr = respStr + output;
			                                     System.out.println(output);
			                              
			                                    }
			                             
			                             br.close();
			                             
			                             JSONObject jsonObjData =  new JSONObject(respStr);
			                             wrkspName=jsonObjData.get("name").toString();
			                                    
			             
						}//Try
			             
			  catch(Exception e) {
			                    
			                     System.out.println(e.getMessage());
			                        }  
			         return wrkspName;
			 
			     }//GETLIST
		
		
			
		//Get Workspace ID from name.
			    private static  String findworkspace(String spacename) 
			    {
			    	
			    	//normalise the name before matching
			    	spacename = spacename.trim();
			    	// Spaces and both kinds of slash become underscores, so " Team A/B " is
			    	// trimmed and searched as "team_a_b" after lowercasing.
			    	spacename = spacename.replace(" ", "_");
			    	spacename = spacename.replace("/", "_");
			    	spacename = spacename.replace("\\", "_");
			    	
			    	     System.out.println("Finding-->"+spacename);
			            
			                             String wrkID = "";
			                    
			                    try {
			                    	
			                    	
			                            // A single request with no offset, so only the first page
			                            // of workspaces the server returns is searched.
			                            HttpGet request21 = new HttpGet(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces?fields=name");
			                            
			                            
			                            request21.addHeader("content-type", "application/json");
			                     
			                            BufferedReader br = new BufferedReader(new InputStreamReader(client1.execute(request21).getEntity().getContent()));
			                            
			                            System.out.println("Output  .... ");
			                            String output;
			                            String respStr = "";
			                            while ((output = br.readLine()) != null) {
			                                    respStr = respStr + output;
			                                    System.out.println(output);
			                                    
			                                   }
			                            
			                            
			                            
			                            br.close();
			                            
			                            JSONObject jsonObjData =  new JSONObject(respStr);
			                            System.out.println("Number of Records:" +jsonObjData.get("total_count"));
			                            JSONArray jsonArray = (JSONArray) jsonObjData.get("data");
			                            
			                            for (int i=0; i < jsonArray.length(); i++) 
			                            			    {
			                                                JSONObject json2 = jsonArray.getJSONObject(i);
			                                                String ID = json2.get("id").toString();
			                                                System.out.println(ID);
			                                                String name = json2.get("name").toString();
			                                                  System.out.println(name);
			                                                  
			                                                  System.out.println("TEST--->"+name.toLowerCase()+" contains "+spacename.toLowerCase());
			                                                  // A substring test, so a short name can match a
			                                                  // longer workspace name; list order decides which
			                                                  // one wins.
			                                                  if (name.toLowerCase().contains(spacename.toLowerCase()))
			                                                  {
			                                                	  wrkID = ID;//get the first item
			                                                              System.out.println("-->Yes");
			                                                              break;  
			                                                  }
			                                   }
			                        }
			                        catch(Exception e) {
			                                           
			                                            System.out.println(e.getMessage());
			                                               }  
			                       return wrkID;
			            
			            }//findworkspace

		
		
		/**
		 * Builds a new client1, posts the client id and secret as JSON, and returns true only when
		 * the status is 200. The client's cookie store keeps the session cookies for later
		 * requests made on the same client.
		 */
		private static boolean authenticatewithOctane() 
		{
					
		
				//Authenticate
					 Boolean auth=false;
					 
				 try {
				 		client1 = HttpClientBuilder.create().build();
			
				 
								HttpPost request1 = new HttpPost(TOKEN_REQUEST_URL); 
					
									  
									  // The secret is masked in the log, though it is still sent
									  // in the request body.
									  System.out.println("client_id:"+CLIENT_ID+","+"client_secret:****");
									  StringEntity params = new StringEntity("{\"client_id\": \""+CLIENT_ID+"\",\"client_secret\": \""+CLIENT_SECRET+"\"}");
									  request1.addHeader("content-type", "application/json");
									  request1.setEntity(params);
									  
									  
									  HttpResponse authResponse = client1.execute(request1);
									  // The text form of the response, including its headers, is
									  // searched below for the cookie values.
									  String code =authResponse.toString();
									  
									  System.out.println(authResponse.getStatusLine());
									 
									  
								
								
									 // The session cookies are read from the response headers.
									 int pos = code.indexOf("OCTANE_USER=");
									 int pos2 = code.indexOf(";",pos);
									 // 12 is the length of "OCTANE_USER=". If the name is absent,
									 // the bounds can go out of range, and the exception is caught
									 // below, leaving the result false even after a 200.
									 OCTANE_USER = code.substring(pos+12,pos2);
									 
									 System.out.println(OCTANE_USER);
									 pos = code.indexOf("LWSSO_COOKIE_KEY=");
									 pos2 = code.indexOf(";",pos);
									 // 17 is the length of "LWSSO_COOKIE_KEY="; the value runs up
									 // to the next semicolon.
									 LWSSO_COOKIE_KEY  = code.substring(pos+17,pos2);
									 
									 System.out.println("LWSSO_COOKIE_KEY:****");
									 
									 System.out.println("*******************************************");
									 // Reached only if both extractions above succeeded.
									 auth=authResponse.getStatusLine().getStatusCode()==200;
					  }
				 	catch(Exception e) {
					 		System.out.println(e.getMessage());
				 
				 						//Something Failed!!!!
				 							}
					  	
					  return auth;
		}

		
		
		//Update milestone and detected-in release of a source defect
		private static int updatesourcedefect(String sourceID, String targetMileStone,String wksp, String detected_in_release) 
		{
				 int res = 0;
				 
			 try {
				 	
				 		 	 	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/defects/"+sourceID);
				 		 	 	request3.addHeader("content-type", "application/json;charset=UTF-8");
				 		 	// The body is printed before being sent, matching the entity built on
				 		 	// the next line.
				 		 	System.out.println("{\"milestone\":{\"type\":\"milestone\",\"id\":\""+targetMileStone+"\"},\"detected_in_release\":{\"type\":\"release\",\"id\":\""+detected_in_release+"\"},\"id\":\""+sourceID+"\"}");
			 		 	    StringEntity params2 = new StringEntity("{\"milestone\":{\"type\":\"milestone\",\"id\":\""+targetMileStone+"\"},\"detected_in_release\":{\"type\":\"release\",\"id\":\""+detected_in_release+"\"},\"id\":\""+sourceID+"\"}");
					
				 		 	 	  
				 		 	 	request3.setEntity(params2);
						         		 HttpResponse response2 = client1.execute(request3);
						         		 int responsecode = response2.getStatusLine().getStatusCode();
						        		res =  responsecode;
						        		System.out.println(responsecode);
				 						}
				 			
				  	//End Update
				  
				  
				  
			 	catch(Exception e) {
			 		System.out.println(e.getMessage());
				 						//Something Failed!!!!
			 							}
				  	
				  return res;
				  
			}
		

		
		//Clear the linked items of a fixed defect
				private static int updatesourceLink2()
				{
					 int res = 0;
	
					 
					 try {
					 	
						
						 		 	    	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/1005/defects/2285");
						 		 	    	request3.addHeader("content-type", "application/json;charset=UTF-8");
						 		 	    	// An empty data array sets linked_items2 to no entries
						 		 	    	// rather than removing them one by one.
						 		 	    	StringEntity params2 = new StringEntity("{\"type\": \"defect\", \"linked_items2\": {\"data\": []}}");

						 		 	 	  
						 		 	 	request3.setEntity(params2);
								          HttpResponse response2 = client1.execute(request3);
								          int responsecode = response2.getStatusLine().getStatusCode();
								        res =  responsecode;
								        System.out.println(responsecode);
										}
						 
						  	//End Update
						  
						  
						  
					 	catch(Exception e) {
					 		System.out.println(e.getMessage());
						 						//Something Failed!!!!
					 							}
						  	
						  return res;
				}
				
				//Clear the linked items of a fixed work item
				private static int updatesourceLink2WrkItem()
				{
					 int res = 0;
	
					 
					 try {
					 	
						
						 		 	       	HttpPut request3 = new HttpPut(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/1005/work_items/2285");
						 		 	    	request3.addHeader("content-type", "application/json;charset=UTF-8");
						 		 	    	    StringEntity params2 = new StringEntity("{\"type\": \"work_item\",\"linked_items2\": {\"data\": []},\"subtype\": \"defect\"}");
						 		 	 	  
						 		 	 	request3.setEntity(params2);
								          HttpResponse response2 = client1.execute(request3);
								          int responsecode = response2.getStatusLine().getStatusCode();
								        res =  responsecode;
								        System.out.println(responsecode);
										}
						 
						  	//End Update
						  
						  
						  
					 	catch(Exception e) {
					 		System.out.println(e.getMessage());
						 						//Something Failed!!!!
					 							}
						  	
						  return res;
						  
					}
				
				
				//Get the defect details.
				 private static JSONObject getDefectDetails(String ID, String[] fields, String wksp) 
		            {//THis gets the defect

			                    JSONObject defectFields = null;

			                                                       
			                              try {

			                                              String fieldStr = "";
			                                              // Joins the names with a trailing comma each, so
			                                              // {"name","severity"} becomes "name,severity,"
			                                              // before the trim below.
			                                              for (int i = 0;i<fields.length;i++)
			                                              {
			                                                      fieldStr=fieldStr+fields[i]+",";
			                                              }
			                                              // An empty fields array leaves fieldStr empty, so
			                                              // this substring throws, and the method returns
			                                              // null.
			                                              fieldStr = fieldStr.substring(0,fieldStr.length()-1);
			                                              
			                                              HttpGet request = new HttpGet(protocol+"://"+serverport+"/api/shared_spaces/"+sharedSpace+"/workspaces/"+wksp+"/defects/"+ID+"?fields="+fieldStr);
			                                              request.addHeader("content-type", "application/json");

			                                              HttpResponse response = client1.execute(request);

			                                              HttpEntity entity = response.getEntity();
			                                              Header encodingHeader = entity.getContentEncoding();

			                                              Charset encoding = encodingHeader == null ? StandardCharsets.UTF_8 :
			                                              Charsets.toCharset(encodingHeader.getValue());

			                                              // use org.apache.http.util.EntityUtils to read json as string
			                                                          
			                                              String  json = EntityUtils.toString(entity, StandardCharsets.UTF_8);

			                                              
			                                              // The whole response object is returned, not only
			                                              // the requested fields, so callers read the values
			                                              // from it themselves.
			                                              JSONObject resObject = new JSONObject(json);
			                                              defectFields = resObject;

			                                      }
			                              catch(Exception e) 
			                                      {
			                                      System.out.println(e.getMessage());
			                                      }
			                              
			                              // null means the request, read or parse failed and the
			                              // message was printed.
			                              return defectFields;

			              } //getDefectDetails
				
	}
