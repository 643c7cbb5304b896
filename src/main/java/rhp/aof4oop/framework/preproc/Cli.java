/*
 * Command-line entry point that hands a source folder and a destination folder to the Weaver,
 * which writes its woven output there.
 */
package rhp.aof4oop.framework.preproc;

import java.io.IOException;

import org.antlr.runtime.RecognitionException;

public class Cli {
	
	public static void main(String[] args) throws IOException, RecognitionException {		
		args = new String[]{ "",""};
		if (args != null && args.length>0) {
			// Both paths are relative, so they resolve against the working directory of the
			// process.
			String sourceCodeFolder = "work/src";
			String destinationFolder = "work/dst";
			Weaver weaver = new Weaver();
			weaver.weave(sourceCodeFolder, destinationFolder);
	        
		} else {
			System.err.println("Usage: java Cli <directory or file name>");
		}

	}

}
