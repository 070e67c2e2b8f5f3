package config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import yes.yeseft.util.CommonUtil;

/**
 * Creates an instance folder <home>/<folder> (INSTANCE_nn) from the installation: its properties
 * folder starts as a copy of <home>/properties. Files the instance already has are kept.
 */
public class CopyingFiles {

	public CopyingFiles(String folder) {
		String yesPayhome = CommonUtil.getYESEFTHomeFromEnv();
		if (yesPayhome == null) {
			yesPayhome = "c:/YESEFT";
		}
		Path source = Paths.get(yesPayhome, "properties");
		Path target = Paths.get(yesPayhome, folder, "properties");
		try {
			Files.createDirectories(target);
			if (Files.isDirectory(source)) {
				try (Stream<Path> files = Files.walk(source)) {
					// The walk starts with source itself, which relativizes to the empty path and
					// so resolves to target.
					for (Path file : (Iterable<Path>) files::iterator) {
						Path copy = target.resolve(source.relativize(file).toString());
						if (Files.isDirectory(file)) {
							Files.createDirectories(copy);
						} else if (!Files.exists(copy)) {
							Files.copy(file, copy);
						}
					}
				}
			}
		} catch (IOException e) {
			// The failure is only logged; files copied before it stay in place.
			ConfigLogger.getLogger().error("Error in creating " + folder + ": " + e);
		}
	}
}
