/*
 * Reads a role file into a shared list, then walks a directory tree and rewrites each deployment
 * descriptor it finds so that its security sections list the configured roles. main must fill the
 * static roles list before fixupFolder runs, because doEjbJar and doWebLogicEjbJar both read it.
 * Each rewrite streams the file line by line into a .tmp copy, swaps it in through a .bak rename
 * and then deletes the backup. getStringTokenizer splits each role line: the first token is the
 * role name, and for WebLogic files any further tokens are principal names.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * A command line program to update the descriptors for any EJBs that need roles.
 */

public class RoleGen
{
	/**
	 * Process exit status codes passed to System.exit by main.
	 */
	private static final int OK = 0;
	private static final int NO_ROLES = 1;
	private static final int MISC_EXCEPTION = 2;
	private static final int BAD_ARGS = 2;
	
	/**
	 * Role lines with comments stripped but principals kept, filled once by main and read by both
	 * rewriting methods.
	 */
	static ArrayList roles = new ArrayList();

	/**
	 * Main routine that does everything.
	 */
	public static void main (String[] args)
	{
		// Exactly two arguments are needed: the role file and the root folder of descriptors.
		if (args.length != 2) {
			System.out.println(RoleGen.class.getName() + " role-file descriptor-path");
			System.exit(BAD_ARGS);
		}
		
		try {
			// Process the roles - throw out blank lines or ones with just comments
			File role = new File(args[0]);
			BufferedReader roleReader = new BufferedReader(new InputStreamReader(new FileInputStream(role)));
			
			String next;
			while ((next = roleReader.readLine()) != null) {
				next = next.trim();
				if (next.length() == 0) {
					continue;
				}
				// A '#' starts a comment, so "admin, alice # ops" keeps "admin, alice ". A line
				// starting with '#' has index 0 and matches neither branch, so it is dropped. A
				// line with only delimiters, such as ",;", has no tokens and is skipped.
				int comment = next.indexOf('#');
				if (comment == -1 && getStringTokenizer(next).hasMoreTokens()) {
					roles.add(next);
				} else if (comment >= 1 && getStringTokenizer(next.substring(0, comment)).hasMoreTokens()) {
					roles.add(next.substring(0, comment));
				}
			}
			log(roles.size() + " role(s) configured in role file " + role.getName());
			roleReader.close();
			
			// Exits before any descriptor is touched, so an empty role file never strips the
			// security sections.
			if (roles.size() == 0) {
				log("No roles configured in role file " + role.getPath());
				System.exit(NO_ROLES);
			}
			
			File folder = new File(args[1]);
			fixupFolder(folder);
			
			System.exit(OK);
			
		} 
		catch (Exception e) {
			// Any exception, including the IllegalStateException from a rewrite, ends the run with
			// MISC_EXCEPTION. Descriptors rewritten before the failure stay rewritten.
			log("Exception during processing");
			e.printStackTrace(System.out);
			System.exit(MISC_EXCEPTION);
		}
	}
	
	
	/**
	 * Fixup all files in the specified folder and any subfolders
	 */
	static void fixupFolder(File folder) throws IOException
	{
		if (!folder.isDirectory()) {
			throw new IOException("Folder not found");
		}
		File[] files = folder.listFiles();
		// listFiles returns null on an I/O error, and that folder is then skipped.
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				fixupFolder(files[i]);
				
			} else {
				// Names must match exactly, so each file goes to at most one of the two rewriters.
				if (files[i].getName().equals("ejb-jar.xml") || files[i].getName().equals("web.xml")) {
					doEjbJar(files[i]);
				}
				if (files[i].getName().equals("weblogic-ejb-jar.xml") || files[i].getName().equals("weblogic.xml")) {
					doWebLogicEjbJar(files[i]);
				}
			}
		}
	}
	
	
	/**
	 * Fixup a single ejb-jar or web.xml file
	 */
	static void doEjbJar(File file) throws IOException
	{
		File newFile = new File(file.getPath() + ".tmp");
		log("Fixing Up: " + file.getPath());
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		BufferedWriter w = new BufferedWriter(new FileWriter(newFile));
		
		String s;
		boolean written = false;
		boolean entityref = false;
		int cnt = 0;
		while ((s = r.readLine()) != null) {
			
			// The whole block up to the line holding the closing tag is dropped, including any
			// other text on those lines. The first block is replaced by one entry per role, and
			// later blocks are simply removed.
			if (s.indexOf("<security-role>") >= 0) {
				// Discards everything up to and including the closing tag.
				while (s.indexOf("</security-role>") < 0) {
					s = r.readLine();
				}
				if (written == false) {
					Iterator i = roles.iterator();
					while (i.hasNext()) {
						StringTokenizer st = getStringTokenizer((String)i.next()); 
						// Only the first token is used here; principal tokens matter only in the
						// WebLogic files.
						String role = st.nextToken();
						w.write("<security-role>\n");
						w.write("    <role-name>" + role + "</role-name>\n");
						w.write("</security-role>\n");
						cnt++;
					}
					written = true;
				}
				
			} else if (s.indexOf("<security-role-ref>") >= 0) {
				while (s.indexOf("</security-role-ref>") < 0) {
					s = r.readLine();
				}
				// entityref is reset at each bean or servlet start, so every such element gets its
				// own full set of refs.
				if (entityref == false) {
					Iterator i = roles.iterator();
					while (i.hasNext()) {
						StringTokenizer st = getStringTokenizer((String)i.next());
						String role = st.nextToken();
						w.write("<security-role-ref>\n");
						w.write("    <role-name>" + role + "</role-name>\n");
						w.write("    <role-link>" + role + "</role-link>\n");
						w.write("</security-role-ref>\n");
						cnt++;
					}
					entityref = true;
				}
				
			} else if (s.indexOf("<entity>") >= 0 || s.indexOf("<session>") >= 0 || s.indexOf("<message-driven>") >= 0
					|| s.indexOf("<servlet>") >= 0) {
				// Each bean or servlet gets its own full set of role refs at its first security-role-ref.
				entityref = false;
				w.write(s);
				w.write("\n");
				
			} else {
				w.write(s);
				w.write("\n");
			}
		}
		r.close();
		w.close();
		
		// The original is renamed to .bak before the temp file takes its place, so a failed second
		// rename leaves it recoverable as .bak.
		File orig = new File(file.getPath() + ".bak");
		if (orig.exists()) {
			orig.delete();
		}
		if (file.renameTo(orig) == false) {
			throw new IOException("Unable to backup original");
		}
		if (newFile.renameTo(file) == false) {
			throw new IOException("Unable to replace original");
		}
		orig.delete();
		
		// cnt counts the role entries written. It is checked after the swap, so a descriptor with
		// no security elements is already rewritten when this throws.
		if (cnt == 0) {
			throw new IllegalStateException("Made no changes to file " + file.getPath() + " - missing security elements");
		}
		log(cnt + " Changes made");
	}
	
	
	/**
	 * Fixup a single weblogic-ejb-jar.xml or weblogic.xml file
	 */
	static void doWebLogicEjbJar(File file) throws IOException
	{
		File newFile = new File(file.getPath() + ".tmp");
		log("Fixing Up: " + file.getPath());
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		BufferedWriter w = new BufferedWriter(new FileWriter(newFile));
		String s;
		boolean written = false;
		int cnt = 0;
		while ((s = reader.readLine()) != null) {
			if (s.indexOf("<security-role-assignment>") >= 0) {
				while (s.indexOf("</security-role-assignment>") < 0) {
					s = reader.readLine();
				}
				// Like doEjbJar, only the first assignment block is replaced and the rest are
				// dropped.
				if (!written) {
					Iterator i = roles.iterator();
					while (i.hasNext()) {
						StringTokenizer st = getStringTokenizer((String)i.next());
						String role = st.nextToken();		// get base role
						w.write("<security-role-assignment>\n");
						w.write("    <role-name>" + role + "</role-name>\n");
						// "admin = alice, bob" gives role admin with principals alice and bob,
						// while a bare "admin" uses admin as its own principal.
						if (st.hasMoreTokens() == false) {
							w.write("    <principal-name>" + role + "</principal-name>\n");
						}
						while (st.hasMoreTokens()) {
							w.write("    <principal-name>" + st.nextToken() + "</principal-name>\n");
						}
						w.write("</security-role-assignment>\n");
						cnt++;
					}
					written = true;
				}
			} else {
				w.write(s);
				w.write("\n");
			}
		}
		reader.close();
		w.close();
		File orig = new File(file.getPath() + ".bak");
		if (orig.exists()) {
			orig.delete();
		}
		if (file.renameTo(orig) == false) {
			throw new IOException("Unable to backup original");
		}
		if (newFile.renameTo(file) == false) {
			throw new IOException("Unable to replace original");
		}
		orig.delete();
		if (cnt == 0) {
			throw new IllegalStateException("Made no changes to file " + file.getPath() + " - missing security elements");
		}
		log(cnt + " Changes made");
	}
	
	
	/**
	 * Get a string tokenizer for tokenizing the role text
	 */
	private static StringTokenizer getStringTokenizer(String role) {
		// With these delimiters, "admin=alice;bob" splits into admin, alice and bob.
		final String DELIMETERS = " \t,;:=+";
		return new StringTokenizer(role, DELIMETERS);
	}
	
	/**
	 * Log a message to the console output
	 */
	private static void log(String msg)
	{
		System.out.println(RoleGen.class.getName() + ": " + msg);
	}
}
