/*
 * Static file helpers built on java.io: existence checks, delete, rename, size, whole-file writes,
 * reading an asset as UTF-8, reading a file's first line, and consuming the first lines of a file.
 * Errors are caught and printed, not thrown, so callers mostly get a default such as false, 0 or
 * an empty string. fileRename and getFileSize reuse ifFileExist and fileDelete, and
 * getFormattedContent builds on getAndDeleteFileContentLineByLine.
 */
package com.belrato.hd.gold;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class FileUtil {

	/**
	 * Returns false rather than throwing when path is null or access is denied.
	 */
	public static boolean ifFileExist(String path)
	{

		boolean result = false;
		try {
			File file = new File(path);

			if(file.exists())
			{
				result = true;
			}
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}
		catch(SecurityException e){
			e.printStackTrace();
		}
		return result;
	}

	
	public static void fileDelete(String path)
	{
		try {
			File file = new File(path);

			if(file.exists())
			{
				file.delete();
			}
		}
		catch (NullPointerException e){
			e.printStackTrace();
		}
		catch(SecurityException e){
			e.printStackTrace();
		}
	}

	/**
	 * An existing destination is deleted first, so the rename overwrites it. Returns false, and
	 * leaves the destination alone, if src is missing; returns false if the rename fails.
	 */
	public static boolean fileRename(String src, String dst)
	{
		if(ifFileExist(src) && ifFileExist(dst))
		{
			fileDelete(dst);
		}

		File from = new File(src);
		File to = new File(dst);


        return ifFileExist(src) && from.renameTo(to);
    }

	/**
	 * Reads the asset in one read into a buffer sized by available(). If opening or reading
	 * throws, the buffer stays empty and an empty string is returned.
	 */
	public static String getFileStreamContent(Context context, String path)
	{
		byte[] buffer = new byte[0];

		try {
			InputStream stream = context.getResources().getAssets().open(path);
			int size = stream.available();
			buffer = new byte[size];
			stream.read(buffer);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String st = null;
		try {
			st = new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return st;
	}
	
	/**
	 * Returns only the first line, since the loop breaks after one append; for example,
	 * "inFront\nmore" gives "inFront". A missing file gives an empty string.
	 */
	public static String getFileContent(String path)
	{
		String lockfileContents="";

		try {


			BufferedReader br = new BufferedReader(new FileReader(path));

			try {
				StringBuilder sb = new StringBuilder();
				String line = br.readLine();

				while (line != null) {
					sb.append(line);
					break;
				}
				lockfileContents = sb.toString();
			} finally {
				br.close();
			}
		}catch (IOException e){
				e.printStackTrace();
		}

		return lockfileContents;
	}


	/**
	 * Takes up to limit + 1 non-empty lines, each prefixed by "\n", and rewrites the file with
	 * everything else. With lines A, "", B, C, D and limit 1, A and B are taken and "\nA\nB" is
	 * returned. The empty line, C and D form the tail "\n\nC\nD", which becomes the file. If
	 * reading fails, the tail is empty and the file is left empty.
	 */
	public static String getAndDeleteFileContentLineByLine(String path, int limit)
	{
		String lockfileContents="";
		StringBuilder tail = new StringBuilder();

		try {


			BufferedReader br = new BufferedReader(new FileReader(path));

			try {
				int c = 0;
				StringBuilder sb = new StringBuilder();

				while ((lockfileContents  = br.readLine()) != null) {
					if(lockfileContents  != null && !lockfileContents.isEmpty() && c <= limit)
					{
						sb.append("\n");
						sb.append(lockfileContents);
						c++;

					}
					else
					{
						tail.append("\n");
						tail.append(lockfileContents);
					}

				}
				lockfileContents = sb.toString();
			} finally {
				br.close();
			}
		}catch (IOException e){
			e.printStackTrace();
		}

		FileOutputStream fos = null;
		try {
			 // Opening without append truncates the file before the tail is written back.
			 fos = new FileOutputStream(path);
			fos.write(tail.toString().getBytes());


		}catch (IOException e){
			e.printStackTrace();
		}
		finally {
			try
			{
				fos.close();
			}catch (NullPointerException | IOException e)
			{
				e.printStackTrace();
			}

		}

		return lockfileContents;
	}


	public static long getFileSize(String path)
	{
		long result = 0;

		if(ifFileExist(path))
		{
			File file = new File(path);
			result  = file.length();
		}

		return result;
	}
	
	public static void putFileContent(String path, String content, boolean isAppend)
	{
		FileWriter fw = null;

		try {
			fw = new FileWriter(path, isAppend);

			fw.write(content);

		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (fw != null) {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Consumes lines as above, so they are removed from the file, then replaces every occurrence
	 * of search. For example, search "\n" and replace "," turn "\nA\nB" into ",A,B".
	 */
	public static String getFormattedContent(String path, int limit, String search, String replace)
	{
		String content = getAndDeleteFileContentLineByLine(path, limit);
		content = content.replace(search, replace);
		return content;
	}

}
