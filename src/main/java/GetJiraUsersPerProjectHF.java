/*
 * Builds a delimited report of the users who hold any role in one project. GetJIRAUsers fetches
 * the project to learn its role IDs, then pages through each role's actors, sorting them into
 * individual user names and group-or-other names. It expands each distinct group into member rows,
 * and it looks up each individual through user search. main removes duplicate rows, sorts them and
 * writes them with a header line to the console and the report file. Static lists carry data
 * between these phases; they start empty and are only appended to while one call of GetJIRAUsers
 * runs.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetJiraUsersPerProjectHF {
   
    /**
     * Shared client slot that the project lookup and CreateJiraUsers overwrite with newly built
     * clients.
     */
    static HttpClient client1 = null;   

    static String protocol="";
    static  String serverport="";
    static  String logintype="";
    static  String user_password="";
    static  String defaultWS="";

    static String delimiter="";
    /**
     * Project key or ID from the command line; it is inserted into URL paths as given, without
     * encoding.
     */
    static String project="";
    
    /**
     * Row list in the form key, FullName, username, emailAddress joined by delimiter; it collects
     * rows from group members and individuals alike.
     */
    static  ArrayList<String> userList = new ArrayList();
    /**
     * Later set to refer to the same list object as projRoleList, so changes made through either
     * name show in both.
     */
    static  ArrayList<String> groupList = new ArrayList();
    /**
     * Holds numeric role IDs cut from the project's role URLs, despite its name.
     */
    static  ArrayList<String> projgroupList = new ArrayList();
    /**
     * Names of role actors that are groups or of any other non-user type; each one is later
     * queried as a group.
     */
    static  ArrayList<String> projRoleList = new ArrayList();
    /**
     * User names of actors assigned to a role directly, each resolved later through user search.
     */
    static  ArrayList<String> individual = new ArrayList();
  
    /**
     * Arguments in order are protocol, server:port, login type, user:password, delimiter, project
     * and report path; with fewer than seven, args[6] throws before the try block.
     */
    public static void main(String[] args) throws Exception {  
        
        protocol=args[0];
        serverport=args[1];
        logintype=args[2];
        user_password=args[3];
        delimiter=args[4];
        project=args[5];
        String outputReport=args[6];
        
               
        try {
                 //Get an arraylist of all the users of the project in question         
                  userList= GetJIRAUsers(userList);
                       
                
                 // A user who reaches the project both through a group and as an individual yields
                 // the same row text when all fields match, and the set keeps one copy.
                 HashSet<String> h = new HashSet(userList);

                 // clear the list
                 userList.clear();

                 // add the elements back, without duplicates
                 userList.addAll(h);
                    
                 System.out.println("");
                 // Counts rows after deduplication, so this matches the number of data lines
                 // written below the header.
                 System.out.println("File output: Number of Records:"+userList.size());
                 System.out.println("************************************************");
                 // Rows are ordered by their full text, which begins with the key.
                 Collections.sort(userList);
                 
                 System.out.println("key"+delimiter+"FullName"+delimiter+"username"+delimiter+"emailAddress");
                 // Creates or truncates the report file and writes it as UTF-8 whatever the
                 // platform default charset is.
                 PrintWriter writer = new PrintWriter(outputReport, "UTF-8");
                 writer.println("key"+delimiter+"FullName"+delimiter+"username"+delimiter+"emailAddress");
                                  
                 for (int i =0; i < userList.size(); i++) {
                   System.out.println(userList.get(i));
                   writer.println(userList.get(i)); 
                 }
                 writer.close();
            
                 System.out.println("-----------Finished!---------------");
            
        } catch (Exception ex){
            // Errors from GetJIRAUsers arrive as IllegalStateException before the writer exists,
            // so they produce a stack trace and no file.
            ex.printStackTrace();
        }
       
      
    
    }
    
    /**
     * Four phases run in order: read the role IDs from the project, list each role's actors,
     * expand the deduplicated groups page by page, then search each individual name. Every phase
     * appends to the static lists that the next phase reads.
     */
    private static ArrayList<String> GetJIRAUsers(ArrayList<String> userList) {   
 
        // Base64 of the "user:password" argument; every request in this method sends it as Basic
        // credentials whatever logintype says.
        String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());

        try {
                            // Paging variables for the role actors; each role resets them before
                            // its own loop.
                            boolean keepalookinGrp = true;
                            int countlookinGrp=0;
                            int toplookinGrp = 50; 

                            client1 = HttpClientBuilder.create().build();  
                            
                            String urlproj =protocol+"://"+serverport+"/rest/api/2/project/"+project;
                            HttpGet requestproj = new HttpGet(urlproj);   
                            
                            requestproj.addHeader("Authorization", "Basic "+encoded);
                            
                            requestproj.addHeader("content-type", "application/json");                          
                            // This execution's response is not used; the reader below executes the
                            // project request again and parses the body of that second response.
                            client1.execute(requestproj);
     

                            BufferedReader brproj = new BufferedReader(new InputStreamReader((client1.execute(requestproj).getEntity().getContent()))); 
                             
                            String outputproj;
                            String respStrproj = "";
                            while ((outputproj = brproj.readLine()) != null) {
                                respStrproj = respStrproj + outputproj;                                    
                            }
                           brproj.close();
                           System.out.println("");
                           System.out.println("Roles");
                           System.out.println("*****");
                            JSONObject jsonObjDataproj= new JSONObject(respStrproj); 
                            // "roles" maps each role name to a URL that ends in that role's
                            // numeric ID.
                            JSONObject jsonArrayproj =( JSONObject) jsonObjDataproj.get("roles");
                            Map<String,String> map = new HashMap<String,String>();

                            for(Iterator iter = jsonArrayproj.keys(); iter.hasNext();) {
                                String key = (String)iter.next();
                                String value = jsonArrayproj.getString(key);
                                map.put(key, value);
                                // Takes the text after the first "role" plus one more character.
                                // For a value ending in "/role/10002", pos+5 skips "role/" and
                                // leaves "10002".
                                int pos=value.indexOf("role");
                                try{
                                // Any exception from substring is swallowed by the empty catch, so
                                // that role is left out without a message.
                                String roleID=value.substring(pos+5);
                                System.out.println(key+"("+roleID+")");
                                projgroupList.add(roleID);
                                }
                                catch(Exception ex){
                                    
                                }
                            }
                            
                       
                        System.out.println("");
                        System.out.println("Going through Roles");
                        System.out.println("*******************");
                    
                    for (int i = 0; i < projgroupList.size(); i++){
                        keepalookinGrp = true;
                        countlookinGrp = 0;
                        toplookinGrp = 50;
                       
                            while (keepalookinGrp) {
                                 System.out.println(projgroupList.get(i));
                                 
                                HttpClient clientrole = HttpClientBuilder.create().build();  
                                // startAt and maxResults are appended to the role URL, and the
                                // stop test below depends on how many actors come back.
                                String urlrole =protocol+"://"+serverport+"/rest/api/2/project/"+project+"/role/"+projgroupList.get(i)+"?startAt="+countlookinGrp+"&maxResults="+toplookinGrp;
                                HttpGet requestrole = new HttpGet(urlrole);   

                                requestrole.addHeader("Authorization", "Basic "+encoded);

                                 requestrole.addHeader("content-type", "application/json");                          
                                 clientrole.execute(requestrole);


                                   BufferedReader brrole = new BufferedReader(new InputStreamReader((clientrole.execute(requestrole).getEntity().getContent()))); 

                                   String outputrole;
                                   String respStrrole = "";
                                   while ((outputrole = brrole.readLine()) != null) {
                                        respStrrole= respStrrole + outputrole;                                    
                                   }
                                  brrole.close();

                                   JSONObject jsonObjDatarole = new JSONObject(respStrrole);

                                   JSONArray jsonArrayRole=null;
                                   // Defaults to 50 so that, when "actors" is missing and get
                                   // throws, countlookinGrp reaches 50 after one pass and the loop
                                   // stops.
                                   int noGrprecords=50;
                                   try{
                                        jsonArrayRole = (JSONArray) jsonObjDatarole.get("actors");
                                        // Stop bound is the length of the actors array that came
                                        // back. Trace with 3 actors: countlookinGrp goes from 0 to
                                        // 50, which is at least 3, so each such role is requested
                                        // once.
                                        noGrprecords=jsonArrayRole.length();
                                        
                                        for(int r1 = 0; r1 < jsonArrayRole.length(); r1++){
                                                       JSONObject jsonr1 =jsonArrayRole.getJSONObject(r1);
                                                       String actorName=jsonr1.get("name").toString().trim();
                                                       String thetype=jsonr1.get("type").toString().trim();

                                                         // Actor types are compared ignoring case: the
                                                         // user-role type goes to individual, and both the
                                                         // group-role type and any other type go to
                                                         // projRoleList, so the group phase queries all
                                                         // non-user actors as groups.
                                                         if (thetype.equalsIgnoreCase("atlassian-user-role-actor")){
                                                             System.out.println("Individual-->"+actorName);
                                                             individual.add(actorName);
                                                         }
                                                         else{
                                                             if (thetype.equalsIgnoreCase("atlassian-group-role-actor")){
                                                                System.out.println("Group-->"+actorName);
                                                                projRoleList.add(actorName);
                                                                 
                                                             }
                                                             else{
                                                                 System.out.println("Other-->"+actorName);
                                                                 projRoleList.add(actorName);
                                                             }
                                                         }
                                        }
                                    }
                                    catch(Exception ex){
                                        // Only the message is printed; execution continues into
                                        // the paging step with whatever noGrprecords holds at that
                                        // point.
                                        System.out.println(ex.getMessage());
                                    }
                                    
                                   countlookinGrp=countlookinGrp+50;
                                  toplookinGrp = toplookinGrp+50; 

                                  if (toplookinGrp>=noGrprecords){
                                     toplookinGrp=noGrprecords;
                                   }
                                   if (countlookinGrp>=noGrprecords){
                                     keepalookinGrp = false;
                                   }
                            }
                    }
                    //add the non-individual role actors to the group list
                      groupList=projRoleList;
                                  
                            //remove duplicates
                            HashSet<String> h = new HashSet(groupList);
                             groupList.clear();
                             groupList.addAll(h);
                                                
                            // Groups are expanded in alphabetical order of their names.
                            Collections.sort(groupList);
                      
                   for (int i = 0; i < groupList.size(); i++) {
                             
                        // Per-group paging state: countlookin and toplookin are the start and end
                        // of the users[start:end] range, reset for each group.
                        boolean keepalookin = true;
                        int countlookin=0;
                        int toplookin = 50; 
                            while (keepalookin){

                            HttpClient client2 = HttpClientBuilder.create().build();
      
                            String grpname=groupList.get(i);                            
                            // The single-argument encoder uses the platform default charset and
                            // turns spaces into '+'; the encoded form is also what the count line
                            // below prints.
                            grpname=URLEncoder.encode(grpname);
                            
                            String url3 =protocol+"://"+serverport+"/rest/api/2/group?groupname="+grpname+"&expand=users["+countlookin+":"+toplookin+"]";
                        
                            HttpGet request2 = new HttpGet(url3);  

                            request2.addHeader("Authorization", "Basic "+encoded);
                            request2.addHeader("content-type", "application/json");
                           
                            String code2 = client2.execute(request2).toString();
                            
                            String code="";
                            
                            // The status line is printed only when it lacks "HTTP/1.1 200", so
                            // successful responses stay quiet.
                            if (code2.contains("HTTP/1.1 200")){
                            code="200";
                            }
                            else{
                            System.out.println(code2);
                            }

                            // The body is read from a second execution of the same request, not
                            // from the response checked above.
                            BufferedReader br2 = new BufferedReader(new InputStreamReader((client2.execute(request2).getEntity().getContent()))); 
                           
                            String output2;
                            String respStr2 = "";
                            while ((output2 = br2.readLine()) != null) {
                                 respStr2 = respStr2 +output2;
                                  
                             }
                           br2.close();

                            JSONObject jsonObjData2 = new JSONObject(respStr2);
              
                            // "users" holds "size", the group's total members that drives paging,
                            // and "items", the members in the current range.
                            JSONObject jsonObjDatausers=( JSONObject) jsonObjData2.get("users");
                          
                            System.out.println("");
                            System.out.println(grpname+": Number of Records:"+jsonObjDatausers.get("size"));
                            System.out.println("***********************************************************");
                            int norecords=Integer.parseInt(jsonObjDatausers.get("size").toString());
                            
                            JSONArray jsonArray1 = (JSONArray) jsonObjDatausers.get("items");
                            for(int i1 = 0; i1 < jsonArray1.length(); i1++){
				  JSONObject json21 =jsonArray1.getJSONObject(i1);
                                  
                                   String Fullname=json21.get("displayName").toString().trim();
                                   String username=json21.get("name").toString().trim();
                                   String key= json21.get("key").toString().trim(); 
                                   // optString yields an empty string for a hidden email, keeping
                                   // four fields. Missing displayName, name or key makes get
                                   // throw, which aborts the whole run through the outer catch.
                                   String emailAddress= json21.optString("emailAddress").trim(); 
                                   System.out.println(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                                   userList.add(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                            }
                             // Trace for size 120: the ranges are [0:50], [50:100], then [100:120]
                             // because of the cap, and countlookin then reaches 150, which is at
                             // least 120, so the loop stops.
                             countlookin=countlookin+50;
                             toplookin=toplookin+50;
                             
                             if (toplookin>=norecords){
                                toplookin=norecords;
                              }
                              if (countlookin>=norecords){
                                keepalookin = false;
                              }
                         }
                   }
                   // go through individuals
                      System.out.println("");
                      System.out.println("individuals");
                      System.out.println("***********");
                         // Each individual is a single search request, with no paging, and each
                         // one has its own catch so one failed lookup does not stop the rest.
                         for (int i = 0; i < individual.size(); i++) {                         
                                    
                                    HttpClient client2 = HttpClientBuilder.create().build();
      
                                    String thename=individual.get(i);                            
                                    // Only the query value is encoded; the original unencoded name
                                    // in individual is what the response entries are matched
                                    // against.
                                    thename=URLEncoder.encode(thename);
                                    
                                    String url3 =protocol+"://"+serverport+"/rest/api/2/user/search?username="+thename;
                                  
                                    HttpGet request2 = new HttpGet(url3);  

                                    request2.addHeader("Authorization", "Basic "+encoded);
                                    request2.addHeader("content-type", "application/json");
                                   
                                    String code2 = client2.execute(request2).toString();
                            
                                    String code="";
                            
                                    if (code2.contains("HTTP/1.1 200")){
                                    code="200";
                                    }
                                    else{
                                    System.out.println(code2);
                                    }

                            // As with groups, the body comes from a second execution of the search
                            // request.
                            BufferedReader br2 = new BufferedReader(new InputStreamReader((client2.execute(request2).getEntity().getContent()))); 
                           
                            String output2;
                            String respStr2 = "";
                            while ((output2 = br2.readLine()) != null) {
                                 respStr2 = respStr2 +output2;
                                  
                             
                             }
                           br2.close();
                           
                           try{
                           
                            // the search finds every user whose name starts with thename: take the one of that name
                            JSONArray found = new JSONArray(respStr2);
                            // Stays null when no returned entry's name equals the searched name
                            // ignoring case. The get below then throws, and the catch logs the raw
                            // response. When several entries match, the last one wins.
                            JSONObject jsonObjData2 = null;
                            for (int f = 0; f < found.length(); f++) {
                                if (found.getJSONObject(f).getString("name").equalsIgnoreCase(individual.get(i))) {
                                    jsonObjData2 = found.getJSONObject(f);
                                }
                            }

                                   String Fullname=jsonObjData2.get("displayName").toString().trim();
                                   String username=jsonObjData2.get("name").toString().trim();
                                   String key= jsonObjData2.get("key").toString().trim(); 
                                   String emailAddress= jsonObjData2.optString("emailAddress").trim(); 
                                   System.out.println(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                                   userList.add(key+delimiter+Fullname+delimiter+username+delimiter+emailAddress);
                           }
                           catch(Exception ex){
                               // Prints the response body next to the exception message, so a name
                               // the search did not return can be seen in the log.
                               System.out.println(respStr2+"--->"+ex.getMessage());
                           }
                         }
           
                         // The returned list still holds duplicates across groups and individuals;
                         // main removes them.
                         return userList;
        } catch(Exception e) {
            System.out.println(e.getMessage());
            // Any failure outside the per-actor and per-individual catches ends the run with an
            // IllegalStateException carrying the original message.
            throw new IllegalStateException("Users not read: " + e.getMessage());
        }
    }
    /**
     * Posts accounts named Test2Test through Test1099Test, 1098 requests in all. It uses the Basic
     * scheme when logintype equals "Basic" ignoring case, and otherwise sends the bare Base64
     * value.
     */
    private static void CreateJiraUsers() {
        //Creates a large number of test users
         
          for (int U = 2; U <1100; U++) {
              
              try {
                  
                    client1 = HttpClientBuilder.create().build();
                         
                    String username="Test"+U+"Test";
                    String password="12345";
                    String email=username+"@somewhere.com";
                    String displayname=username+" "+"surname";
                    
                     /*The block to create user*/
                     StringEntity params = new StringEntity("{\"name\": \""+username+"\",\"password\": \""+password+"\","+"\"emailAddress\": \""+email+"\","+"\"displayName\": \""+displayname+"\","+"\"notification\" : \""+false+"\"}");
                        
                     String url2 =protocol+"://"+serverport+"/rest/api/2/user";
                     HttpPost request = new HttpPost(url2);
                     request.setEntity(params);

                     String encoded = DatatypeConverter.printBase64Binary(user_password.getBytes());
                     
                      if (logintype.equalsIgnoreCase("Basic")){
                            request.addHeader("Authorization", "Basic "+encoded);
                            }
                            else{
                                request.addHeader("Authorization",encoded);
                            }
                     
                    
                    request.addHeader("content-type", "application/json");

                    // The status line is logged from this execution, and the reader below sends
                    // the POST again to print a body.
                    String code = client1.execute(request).toString();
                    System.out.println(code);
                   

                    BufferedReader br = new BufferedReader(new InputStreamReader((client1.execute(request).getEntity().getContent()))); 
                   
                    
                               System.out.println("Output  .... ");
                               String output;
                              String respStr = "";
                              while ((output = br.readLine()) != null) {
                                   respStr = respStr + output;                                    
                                    System.out.println(output);
                               }
                              br.close();
              } catch(Exception e) {
                    // The catch is per account, so a failed creation is logged and numbering
                    // continues.
                    System.out.println(e.getMessage());
                } 
         }
         System.out.println("*******************************************");
    }
}
