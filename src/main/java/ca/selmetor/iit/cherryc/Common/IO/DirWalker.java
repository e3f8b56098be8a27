package ca.selmetor.iit.cherryc.Common.IO;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Finds files by glob.
 */
public class DirWalker
//********************
{
	/**
	 * @param sGlob a glob such as "dir/*.lat"; a relative glob is taken from the current directory
	 * @return the matching files, sorted, in the form the glob gives them
	 */
	public static String[] listGlob(String sGlob)
	{
		Path pGlob = Paths.get(sGlob);
		// Walk from the longest leading part with no glob characters.
		Path pRoot = pGlob.isAbsolute() ? pGlob.getRoot() : Paths.get("");
		for (Path part : pGlob)
		{
			// Any part holding *, ?, [ or { counts as a glob, and the root stops before it.
			if (part.toString().matches(".*[*?\\[{].*"))
				break;
			pRoot = pRoot.resolve(part);
		}
		if (!Files.isDirectory(pRoot))
			return Files.exists(pRoot) ? new String[] { sGlob } : new String[0];
		PathMatcher pm = FileSystems.getDefault().getPathMatcher("glob:" + pGlob.normalize());
		// A relative walk starts at "." and relativizes each path, so "./x" becomes "x" and
		// matches the relative pattern.
		boolean bRelative = pRoot.toString().isEmpty();
		Path pStart = bRelative ? Paths.get(".") : pRoot;
		try (Stream<Path> sp = Files.walk(pStart))
		{
			// Files.walk also yields the start directory itself, which the pattern filters out
			// like any other path.
			return sp.map(p -> bRelative ? pStart.relativize(p) : p)
					.filter(p -> pm.matches(p.normalize()))
					.map(Path::toString).sorted().toArray(String[]::new);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
