/*
 * Computes MD5 digests of the entries in the installed APK, compares them with expected digests,
 * and checks for signs of root access. generateHashCodeMap reads every entry of the package code
 * file and records a hex MD5 under each entry name. generateHashCode picks the digest of an entry
 * whose name contains "classes.dex", or a debug override, and AES-encrypts it.
 * checkHashCodeFromApk and compareHashCodeMap test current digests against expected ones.
 * isRootingCheck tries to start "su" and then looks for the listed su paths.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.AESUtil;

@SuppressWarnings({ "unused", "deprecation", "resource" })
public class PreventionUtil {

       public String mHashCode = "";

    public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";

    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    // Paths probed by checkRootingFiles. A path counts only when it exists and is a regular file.
    public static final String[] RootFilesPath = {ROOTING_PATH_1,ROOTING_PATH_2,ROOTING_PATH_3,ROOTING_PATH_4};


    // If several keys contain "classes.dex", the last one reached in HashMap iteration order wins,
    // and if none match the value stays empty before encryption. The result is the AES output in
    // upper case. On an exception, whatever value was reached so far is returned.
    public static String generateHashCode(HashMap<String, PreventionData> hashCodeMap) {
        String hashCode = "";
        
        try {
        	if (TextUtils.isEmpty(CommonLibHandler.getInstance().g_debugHashForPrevention)) {
        		Set<String> keys = hashCodeMap.keySet();
                for (String k : keys) {
                	if (k.contains("classes.dex")) {
                		hashCode = hashCodeMap.get(k).getHash();
                		Log.d(WNInterfacePrevention.TAG, "hashCode:: " + hashCode);
                	}
                }
	        } else {
	        	hashCode = CommonLibHandler.getInstance().g_debugHashForPrevention;
	        }
        	
        	
        	AESUtil conv = new AESUtil();
        	hashCode = conv.encrypt(hashCode);
        	hashCode = hashCode.toUpperCase();
        	Log.d(WNInterfacePrevention.TAG, "encrypt hashCode:: " + hashCode);
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashCode;
    }


	// getHashCode reads the ZipInputStream only to the end of the current entry, so the next
	// getNextEntry moves on to the following entry. Name and entry are both set to the zip entry
	// name. A failure partway through returns the entries hashed so far.
	public static HashMap<String, PreventionData> generateHashCodeMap(Context context) {
		HashMap<String, PreventionData> hashMap = new HashMap<String, PreventionData>();

		try {
			String packageName = context.getPackageName();
			String sec_dir = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getPackageCodePath();
			Log.d(WNInterfacePrevention.TAG, "Apk Location " + packageName + ": " + sec_dir);

			ZipInputStream zip = new ZipInputStream(new FileInputStream(sec_dir));
			for (ZipEntry ze = zip.getNextEntry(); ze != null; ze = zip.getNextEntry()) {
				String hashCode = getHashCode(zip);
				hashMap.put(ze.getName(), new PreventionData(hashCode, ze.getName(), ze.getName()));
			}

			zip.close();

		} catch (Exception e) {
			Log.e(WNInterfacePrevention.TAG, "generateHashCodeMap: " + e.getLocalizedMessage());
		}

		return hashMap;

	}

	// Returns true when any expected key is missing from the APK, when its digest differs from the
	// expected string, or when an exception occurs. It returns false only when every key matches,
	// and an empty map gives false.
	public static boolean checkHashCodeFromApk(Context context, HashMap<String, String> hashMap) {
		boolean result = false;

		try {
			String packageName = context.getPackageName();
			String sec_dir = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY).getPackageCodePath();

			ZipFile zFile = new ZipFile(sec_dir);
			

	       for (String key : hashMap.keySet()) {
	           ZipEntry entry = zFile.getEntry(key);
	           if (entry == null) {
	               result = true;
	               break;
	           }
               String hash = getHashCode(zFile.getInputStream(entry));
               
               if (!hashMap.get(key).equals(hash)) {
            	   result = true;
            	   break;
               }
	       }
			
			zFile.close();

		} catch (Exception e) {
			Log.e(WNInterfacePrevention.TAG, "checkHashCodeFromApk: " + e.getLocalizedMessage());
			result = true;
		}

		return result;
	}

	// Only keys of the current map are visited, so a key present only in the origin is never
	// reported. A key is collected when the origin lacks it or its hash or path differs. It is
	// skipped when an already collected key contains it as a substring, for example "a.js" after
	// "assets/www/a.js" has been collected. Which key is collected first follows HashMap iteration
	// order.
	public static Map<String, PreventionData> compareHashCodeMap(HashMap<String, PreventionData> hashMapOrigin, HashMap<String, PreventionData> hashMapCurrent) {
		Collection<String> combine = new HashSet<String>();
		combine.addAll(hashMapCurrent.keySet());

		HashMap<String, PreventionData> tampered = new HashMap<String, PreventionData>();
		for (String k : combine) {
			if (hashMapOrigin.containsKey(k) != hashMapCurrent.containsKey(k) || !equal(hashMapOrigin.get(k), hashMapCurrent.get(k))) {
				// skip keys already covered by a collected key
				boolean isCovered = false;
				Set<String> s = tampered.keySet();
				for(String t : s) {
					if (t.contains(k)) {
						isCovered = true;
					}
				}
				
				if (!isCovered) {
					Log.d("compareHashCodeMap", "key::"+k);
					tampered.put(k, hashMapCurrent.get(k));
				}
				
			}
		}
		return tampered;
	}

	// Two values match when they are the same reference, including both null, or when both getHash
	// and getPath are equal. The name is not compared.
	private static boolean equal(PreventionData a, PreventionData b) {
		return a == b || (a != null && b != null && a.getHash().equals(b.getHash()) && a.getPath().equals(b.getPath()));
	}


	// Reads the stream to its end in 2048-byte chunks and returns the 16-byte digest as 32
	// lowercase hex characters. The stream is not closed here, and the caller keeps ownership of
	// it.
	public static String getHashCode(InputStream is) throws NoSuchAlgorithmException, IOException {
		StringBuilder hashCode = new StringBuilder();
		MessageDigest md = MessageDigest.getInstance("MD5");
		
		md.reset();
		byte[] bytes = new byte[2048];
		int numBytes;
		while ((numBytes = is.read(bytes)) != -1) {
			md.update(bytes, 0, numBytes);
		}
		byte[] digest = md.digest();
		hashCode.append(byteArrayToHex(digest));

		return hashCode.toString();
	}

	public static String byteArrayToHex(byte[] a) {
		if (a == null || a.length == 0) {
			return null;
		} else {
			StringBuffer sb = new StringBuffer(a.length * 2);
			for (int i = 0; i < a.length; i++) {
				// The mask maps negative bytes to the range 0 to 255. Prefixing "0" and keeping
				// the last two characters pads each byte to two digits: 0x0A gives "0a", which
				// stays "0a", and 0xFF gives "0ff", which becomes "ff".
				String str = "0" + Integer.toHexString(0xff & a[i]);
				sb.append(str.substring(str.length() - 2));
			}
			return sb.toString();
		}
		
	}
	
    public static boolean isRootingCheck(){
        boolean isRooting = false;

        try {
            // If a "su" process starts without throwing, it is destroyed at once and the device
            // counts as rooted. Any exception means it could not start, and the file checks run
            // instead.
            Runtime.getRuntime().exec("su").destroy();
            isRooting = true;
        } catch (Exception e){
        }

        if(!isRooting){
            File[] rootFiles = createFiles(RootFilesPath);
            isRooting = checkRootingFiles(rootFiles);
        }

        return isRooting;
    }

    private static File[] createFiles(String[] path){
        File[] files = new File[path.length];
        for(int i =0; i < path.length; i++){
            files[i] = new File(path[i]);
        }
        return files;
    }

    // Null elements are skipped, and the scan stops at the first existing regular file.
    private static boolean checkRootingFiles(File... files) { // varargs, 배열로 넘어옴
        boolean isRootingFile = false;
        for(File file : files) {
            if(file == null) continue;
            // 파일 존재하면서 파일이면...
            if(file.exists() && file.isFile()) {
                isRootingFile = true;
                break;
            }
        }
        return isRootingFile;
    }


}
