/*
 * Copies one file from a folder under one base directory to a folder under another, optionally
 * creating the destination folder first. Bytes move between file channels, and every stream and
 * channel opened is closed even when a step fails.
 */
package com.obtato.propertymanagement.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileHelper {
	public static void copyFile(File sourceEnvironmentDirectory, String sourceFilePath, String sourceFileName, 
			File destinationEnvironmentDirectory, String destinationFilePath, String destinationFileName, boolean createDestinationFolderIfNotExists) throws IOException{
		File destinationFolder = new File(destinationEnvironmentDirectory, destinationFilePath);
		if(!destinationFolder.exists()) {
			// When the flag is false and the folder is missing, nothing is created, and opening
			// the destination stream below throws instead.
			if(createDestinationFolderIfNotExists) {
				if(!destinationFolder.mkdirs()) {
					throw new IOException("Destination Folder could not be created at " + destinationFilePath);
				}
			}
		}
		// java.io.File collapses the doubled separator when it normalizes the path, so folder and
		// name join into one ordinary path.
		File source = new File(sourceEnvironmentDirectory, sourceFilePath + "//" + sourceFileName);
		File destination = new File(destinationEnvironmentDirectory, destinationFilePath + "//" + destinationFileName);
		FileInputStream sourceInputStream = new FileInputStream(source);
		FileOutputStream destinationOutputStream;
		try {
			// An existing destination file is truncated and overwritten.
			destinationOutputStream = new FileOutputStream(destination);
		} catch (IOException e) {
			// The source stream is already open, so it is closed here before the failure is passed
			// on.
			sourceInputStream.close();
			throw e;
		}
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = sourceInputStream.getChannel();
			outputChannel = destinationOutputStream.getChannel();
			// transferTo may copy fewer bytes than requested, so it is called until all are copied.
			long position = 0;
			long size = inputChannel.size();
			while (position < size) {
				position += inputChannel.transferTo(position, size - position, outputChannel);
			}
		} finally {
			// The nested finally makes the output channel close even if closing the input channel
			// throws.
			try {
				if (inputChannel != null) {
					inputChannel.close();
				}
			} finally {
				if (outputChannel != null) {
					outputChannel.close();
				}
			}
			sourceInputStream.close();
			destinationOutputStream.close();
		}
	}
}
