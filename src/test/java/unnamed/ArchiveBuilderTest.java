/*
 * Runs the archive builder as a separate java process on a description file and returns the bytes
 * it writes. The test checks that naming a key time with a const gives the same bytes as writing
 * the number.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

/** The archive's description (src/build/archive) as src/build/java/ArchiveBuilder.java reads it. */
public class ArchiveBuilderTest
{
	static byte[] build(String description) throws Exception
	{
		File in = File.createTempFile("simsbowling", ".txt"), out = File.createTempFile("simsbowling", ".bin");
		in.deleteOnExit();
		out.deleteOnExit();
		Files.write(in.toPath(), description.getBytes(StandardCharsets.UTF_8));
		// The java launcher runs the builder straight from its source file.
		Process builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"src/build/java/ArchiveBuilder.java", in.getPath(), out.getPath()).inheritIO().start();
		// A non-zero exit fails the test before the output is read.
		assertEquals("ArchiveBuilder's exit code", 0, builder.waitFor());
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void anAnimationKeyMayTakeItsTimeFromAConstant() throws Exception
	{
		String text = new String(Files.readAllBytes(Paths.get("src/build/archive/simsbowling.txt")), StandardCharsets.UTF_8);
		String named = "const SLIDE 485\n" + text.replace("      485: W-56 78", "      SLIDE: W-56 78");
		// Without this check, a failed replacement would compare two identical texts and the test
		// would pass without testing anything.
		assertTrue(named.contains("SLIDE: W-56 78"));
		assertArrayEquals(build(text), build(named));
	}
}
