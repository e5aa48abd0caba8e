/*
 * Loads two CSV user exports, skipping the first line of each, and pairs each target user with
 * master users by fuzzy matching. Every field of a target line is compared with every field of
 * each master line after cutting any field at its '@'. A pair is printed whenever its score
 * reaches 80 and is not below the best score seen so far for that target line.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import me.xdrop.fuzzywuzzy.FuzzySearch;

public class CreateUserList {
    public static void main(String[] args)throws Exception
    {
        ArrayList<String> masterusers = new ArrayList<>();
        ArrayList<String> targetusers = new ArrayList<>();
        try
        {
            //users in master system
            File Masterfile=new File("D:\\MFC_UserExports\\Octaneusers.csv");
            Scanner scanner=new Scanner(Masterfile);
            // The first line is treated as a header; an empty file throws here, and the outer
            // catch ends the run before any comparison.
            scanner.nextLine();
            while (scanner.hasNextLine()) {
                String line=scanner.nextLine();
                masterusers.add(line);
                System.out.println(line);
            }
            scanner.close();
            //users in target system
            File Targetfile=new File("D:\\MFC_UserExports\\Jirausers.csv");
            Scanner scanner1=new Scanner(Targetfile);
            scanner1.nextLine();
            while (scanner1.hasNextLine()) {
                String line=scanner1.nextLine();
                targetusers.add(line);
                System.out.println(line);
            }
            scanner1.close();
            for (int h=0;h<targetusers.size();h++) //For Target system enumeration
            {
                // String.split drops trailing empty fields, so lines may produce fewer columns
                // than the header has.
                String[] usersplit=targetusers.get(h).split("[,]");
                // Reset per target line, not per master line, so scores of 85 and then 82 print
                // only the 85, while 82 and then 90 print both.
                int ratio=0;
                for (int h1=0;h1<masterusers.size();h1++) // For master system enumeration
                {
                    String[] usersplit2=masterusers.get(h1).split("[,]");
                    for (int u=0;u<usersplit.length;u++) //For Target info
                    {
                        for (int u1=0;u1<usersplit2.length;u1++)  //For master info
                        {
                            String master="";
                            String target="";
                            // Only the part before '@' is compared, so "a.b@host" becomes "a.b".
                            if (usersplit[u].contains("@"))
                            {
                                String splitstr[]=usersplit[u].split("@");
                                target=splitstr[0];
                            }
                            else
                            {
                                target=usersplit[u];
                            }
                            if (usersplit2[u1].contains("@"))
                            {
                                String splitstr[]=usersplit2[u1].split("@");
                                master=splitstr[0];
                            }
                            else
                            {
                                master=usersplit2[u1];
                            }

                            // Returns a score from 0 to 100.
                            int res=FuzzySearch.tokenSortPartialRatio(target,master);
                            if (res>=ratio)
                            {
                                ratio=res;
                                if (ratio>=80)
                                {
                                    // Prints the first target field and the fifth master field; a
                                    // master line with fewer than five fields throws here and ends
                                    // all matching.
                                    System.out.println(usersplit[0]+"-->"+usersplit2[4]+"-->"+ratio);
                                }
                            }
                        }
                    }
                }

            }

        }catch(Exception ex)
        {
            ex.printStackTrace();
        }


    }


}
