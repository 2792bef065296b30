/*
 * Stores Java-serialized objects and object arrays in the app's private file storage, and writes
 * raw bytes to arbitrary paths. Each read and write URL-encodes the given name before touching
 * storage, so "a/b c" is stored as "a%2Fb+c", and a name round-trips only when both sides get the
 * same string. Every I/O failure is printed and swallowed: readers return null, and writers give
 * no signal.
 */
package com.rensavan.joke.base;

import android.content.Context;

import com.rensavan.joke.data.Const;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.URLEncoder;

public class FileUtil {

	public static Object readObjFromFile(Context ctx, String fileName) {
		Object obj = null;
		if (fileName != null) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
				// Checking for the file first makes a missing file yield null without going
				// through the FileNotFoundException path.
				if (ctx.getFileStreamPath(fileName).exists()) {
					fis = ctx.openFileInput(fileName);
					ois = new ObjectInputStream(fis);
					obj = ois.readObject();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Null when the name is null, the file is absent, or reading or deserializing failed.
		return obj;
	}

	public static Object[] readObjsFromFile(Context ctx, String fileName) {
		Object[] obj = null;
		if (fileName != null) {
			FileInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fileName = URLEncoder.encode(fileName, "UTF-8");
				if (ctx.getFileStreamPath(fileName).exists()) {
					fis = ctx.openFileInput(fileName);
					ois = new ObjectInputStream(fis);
					// If the file holds a single object rather than an array, such as one written
					// by writeObjToFile, the cast throws an unchecked ClassCastException. No catch
					// here handles it, so it reaches the caller after the finally block closes the
					// streams.
					obj = (Object[]) ois.readObject();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					if (ois != null) {
						ois.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	public static void writeObjToFile(Context ctx, Object obj, String fileName) {
		if (obj != null && fileName != null) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// Mode 0 carries no append flag, so an existing file with this name is replaced,
				// not extended.
				fos = ctx.openFileOutput(URLEncoder.encode(fileName, "UTF-8"), 0);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(obj);
				oos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void writeObjsToFile(Context ctx, Object[] objs, String fileName, int permissionMode) {
		if (objs != null && fileName != null) {
			FileOutputStream fos = null;
			ObjectOutputStream oos = null;
			try {
				// The caller's mode flags go straight to openFileOutput, while writeObjToFile
				// always uses 0.
				fos = ctx.openFileOutput(URLEncoder.encode(fileName, "UTF-8"), permissionMode);
				oos = new ObjectOutputStream(fos);
				oos.writeObject(objs);
				oos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (oos != null) {
						oos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 此方法可以实现根据内容生成对应的内容文件
	 */
	public static void createFile(String path, byte[] bs) {
		FileOutputStream fos;
		try {
			// Uses the path exactly as given, with no URL-encoding and outside the private storage
			// used above. If the parent directory is missing, the constructor throws
			// FileNotFoundException, which is only printed.
			fos = new FileOutputStream(path);
			try {
				fos.write(bs);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static void createBaseFloder(){
		File file=new File(Const.FOLDER_XXHH_BASE);
		if(!file.exists()){
			// mkdir creates only the final directory, not any missing parents, and its boolean
			// result is not checked.
			file.mkdir();
		}
	}
}
