package net.galvitia;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main class as its users do: a separate java process on the test class path,
 * in the given working folder, with the given standard input. Standard error goes to the file
 * "stderr" in that folder. A process still running after a minute is killed, so a hang fails.
 */
public class Programs {

  public static String run(Path folder, String input, String... classAndArgs) throws Exception {
    return run(folder, input, 0, classAndArgs);
  }

  /** As above; a fileLimit above 0 caps the files the process may hold open at once. */
  public static String run(Path folder, String input, int fileLimit, String... classAndArgs)
      throws Exception {
    List<String> command = new ArrayList<>();
    if (fileLimit > 0)
      command.addAll(List.of("sh", "-c", "ulimit -n " + fileLimit + " && exec \"$0\" \"$@\""));
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.addAll(List.of(classAndArgs));
    ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile());
    builder.redirectError(folder.resolve("stderr").toFile());
    Process process = builder.start();
    CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(process::destroyForcibly);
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
