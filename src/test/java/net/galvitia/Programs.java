package net.galvitia;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs a program's main class as its users do: a separate java process on the test class path,
 * in the given working folder, with the given standard input. Standard error goes to the file
 * "stderr" in that folder.
 */
public class Programs {

  public static String run(Path folder, String input, String... classAndArgs) throws Exception {
    String[] command = new String[classAndArgs.length + 3];
    command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    command[1] = "-cp";
    command[2] = System.getProperty("java.class.path");
    System.arraycopy(classAndArgs, 0, command, 3, classAndArgs.length);
    ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile());
    builder.redirectError(folder.resolve("stderr").toFile());
    Process process = builder.start();
    process.getOutputStream().write(input.getBytes());
    process.getOutputStream().close();
    String output = new String(process.getInputStream().readAllBytes());
    process.waitFor();
    return output;
  }

  /** Writes each name/text pair into the folder. */
  public static void write(Path folder, String... namesAndTexts) throws Exception {
    for (int i = 0; i < namesAndTexts.length; i += 2)
      Files.writeString(folder.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
  }
}
