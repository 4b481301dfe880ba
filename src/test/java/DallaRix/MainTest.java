/*
 * Runs Start.main with no arguments and waits up to a minute for the scanner it starts to mirror a
 * sample Desktop folder into the web images tree.
 */
package DallaRix;

import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

public class MainTest extends PluginTestBase {

	@Test
	public void mainStartsTheScannerOnTheSampleFolder() throws Exception {
		Start.main(new String[0]);
		assertNotNull(Start.dirScannerThread);
		waitFor(new File(web, "WebInterface/images/DallaRix/Users/exampleuser/Desktop"), true);
	}
}
