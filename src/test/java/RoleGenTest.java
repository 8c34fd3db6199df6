/*
 * Tests the RoleGen command-line tool by launching it as a separate java process, with a role file
 * and a folder of deployment descriptors written under a JUnit temporary folder. Each test writes
 * its inputs with write, calls run, then checks the exit code, the text left in output, and the
 * rewritten files read back, counting fragments with count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs RoleGen in a child java process, as a user does, on files written into a temporary folder.
 */
public class RoleGenTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds the merged stdout and stderr of the latest run call, which errorPaths inspects after
	 * each exit code.
	 */
	String output;

	@Test
	public void rewritesEjbJarAndWebXmlInSubfolders() throws Exception
	{
		// Mixes a comment line, a blank line, a bare role, a role with principals and a trailing
		// comment, and a name directly followed by '#'; the checks below expect exactly the roles
		// admin, clerk and a.
		File roles = write("roles.txt", "# the roles\n\nadmin\nclerk=alice,bob # clerks\na# readers\n");
		String ref = "  <security-role-ref>\n    <role-name>old</role-name>\n    <role-link>old</role-link>\n  </security-role-ref>\n";
		// The second servlet's ref has the spaces and newline before each tag removed, so a ref
		// written on one line must be rewritten as well.
		File web = write("d/war/WEB-INF/web.xml", "<web-app>\n<servlet>\n" + ref + "</servlet>\n<servlet>\n"
				+ ref.replaceAll("\n *<", "<") + "\n</servlet>\n  <security-role>\n    <description>Old</description>\n"
				+ "    <role-name>old</role-name>\n  </security-role>\n</web-app>\n");
		File ejb = write("d/ejb/META-INF/ejb-jar.xml", "<ejb-jar>\n<entity>\n" + ref.replace("    <role-name>",
				"    <description>Old</description>\n    <role-name>") + "</entity>\n<session>\n" + ref + "</session>\n"
				+ "<message-driven>\n" + ref + "</message-driven>\n"
				+ "<security-role><role-name>old</role-name></security-role>\n</ejb-jar>\n");
		assertEquals(0, run(roles.getPath(), tmp.getRoot() + "/d"));
		String webText = read(web), ejbText = read(ejb);
		String[] names = { "admin", "clerk", "a" };
		for (String text : new String[] { webText, ejbText }) {
			assertFalse(text.contains("old"));
			assertEquals(3, count(text, "</security-role>"));
			for (String role : names) {
				assertEquals(1, count(text, "<security-role>\n    <role-name>" + role + "</role-name>\n</security-role>"));
			}
		}
		// Each old ref becomes one ref per role: web.xml has 2 refs times 3 roles, giving 6, and
		// ejb-jar.xml has 3 refs times 3 roles, giving 9.
		assertEquals(6, count(webText, "</security-role-ref>"));
		assertEquals(9, count(ejbText, "</security-role-ref>"));
		for (String role : names) {
			String link = "<role-name>" + role + "</role-name>\n    <role-link>" + role + "</role-link>";
			assertEquals(2, count(webText, link));
			assertEquals(3, count(ejbText, link));
		}

		// A file that the tool wrote comes out the same when run through it again.
		assertEquals(0, run(roles.getPath(), tmp.getRoot() + "/d"));
		assertEquals(webText, read(web));
		assertEquals(ejbText, read(ejb));
	}

	@Test
	public void rewritesWebLogicAssignments() throws Exception
	{
		File roles = write("roles.txt", "admin\nclerk=alice,bob\n");
		File wl = write("d/META-INF/weblogic-ejb-jar.xml", "<weblogic-ejb-jar>\n  <security-role-assignment>\n"
				+ "    <role-name>old</role-name>\n    <principal-name>old</principal-name>\n  </security-role-assignment>\n"
				+ "  <security-role-assignment><role-name>old</role-name></security-role-assignment>\n</weblogic-ejb-jar>\n");
		assertEquals(0, run(roles.getPath(), tmp.getRoot() + "/d"));
		// The role without principals gets a principal of its own name, while clerk gets alice and
		// bob; both old assignments are replaced.
		assertEquals("<weblogic-ejb-jar>\n<security-role-assignment>\n    <role-name>admin</role-name>\n"
				+ "    <principal-name>admin</principal-name>\n</security-role-assignment>\n"
				+ "<security-role-assignment>\n    <role-name>clerk</role-name>\n    <principal-name>alice</principal-name>\n"
				+ "    <principal-name>bob</principal-name>\n</security-role-assignment>\n</weblogic-ejb-jar>\n", read(wl));
	}

	@Test
	public void errorPaths() throws Exception
	{
		assertEquals(2, run("only-one"));
		assertTrue(output.contains("RoleGen role-file descriptor-path"));

		String plain = "<web-app>\n</web-app>\n";
		File web = write("d/web.xml", plain);
		// A role file holding only comments and blank or space-only lines exits with 1 and leaves
		// web.xml untouched.
		assertEquals(1, run(write("none.txt", "# nothing\n\n   \n").getPath(), tmp.getRoot() + "/d"));
		assertEquals(plain, read(web));

		// A web.xml with no role elements exits with 2, reports that nothing changed, and runs the
		// tool on the same folder again.
		assertEquals(2, run(write("roles.txt", "admin\n").getPath(), tmp.getRoot() + "/d"));
		assertTrue(output.contains("Made no changes"));

		assertEquals(2, run(tmp.getRoot() + "/roles.txt", tmp.getRoot() + "/no-such-folder"));
		assertTrue(output.contains("Folder not found"));
	}

	int run(String... args) throws Exception
	{
		// Uses the running JVM's java binary and class path, so the child loads the same compiled
		// RoleGen.
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "RoleGen" };
		String[] all = new String[cmd.length + args.length];
		System.arraycopy(cmd, 0, all, 0, cmd.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a child cannot stall on a full pipe while the parent
		// waits.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	File write(String path, String text) throws Exception
	{
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		return file;
	}

	String read(File file) throws Exception
	{
		return Files.readString(file.toPath());
	}

	int count(String text, String part)
	{
		// Pattern.quote makes the fragment match literally, and limit -1 keeps trailing empty
		// pieces: "abab" split on "ab" gives three pieces, so the count is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
