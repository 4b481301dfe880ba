/*
 * Checks that a command run appends "(DallaRix)" to the user's site value only while enabled is
 * "true", and that running it again does not append it a second time.
 */
package DallaRix;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class CommandTest extends PluginTestBase {

	@Test
	public void siteTaggedOnceAndOnlyWhenEnabled() throws Exception {
		start("enabled", "false");
		Properties info = info("command");
		Properties user = (Properties) info.get("user");
		user.put("site", "ADMIN");
		start.run(info);
		assertEquals("ADMIN", user.getProperty("site"));
		settings.put("enabled", "true");
		start.run(info);
		start.run(info);
		assertEquals("ADMIN(DallaRix)", user.getProperty("site"));
	}
}
