/*
 * Static helpers that build strings with StringBuilder and deal with Play services binder values,
 * namely reading an IObjectWrapper from a Parcel and creating a RemoteException. In each concat
 * variant the int length only sets the builder's starting capacity, so a wrong value never cuts or
 * pads the result.
 */
package app.util;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.ads.zzaxi;

/**
 * String operation utilities
 */
@SuppressWarnings("WeakerAccess")
public class StringUtil {

    public static IObjectWrapper readWrapper(Parcel parcel) {
        IBinder binder = parcel.readStrongBinder();
        // The parcel is recycled here, so the caller must not use it after this call.
        parcel.recycle();
        return IObjectWrapper.Stub.asInterface(binder);
    }


    public static int lengthWithOffset(String str, int offset) {
        // String.valueOf turns null into "null", so ("abc", 2) gives 5 and (null, 2) gives 6.
        return offset + String.valueOf(str).length();
    }

    public static RemoteException remoteException(String message, Throwable cause) {
        zzaxi.zzc(message, cause);
        // The returned exception carries neither the message nor the cause.
        return new RemoteException();
    }


    public static String concat(String str1, Fragment fragment, String str3) {
        return str1 + fragment + str3;
    }

    public static StringBuilder newBuilder(String str1) {
        return new StringBuilder().append(str1);
    }

    public static String concat(int length, String str1, int number) {
        return new StringBuilder(length).append(str1).append(number).toString();
    }

    public static String concat(int length, String str1, String str2) {
        return new StringBuilder(length).append(str1).append(str2).toString();
    }

    public static String concat(int length, String str1, int number1, String str2, int number2) {
        return new StringBuilder(length)
                .append(str1).append(number1).append(str2).append(number2).toString();
    }

    public static String concat(int length, String str1, String str2, String str3) {
        return new StringBuilder(length)
                .append(str1).append(str2).append(str3).toString();
    }

    public static StringBuilder concatBuilder(int length, String str1, String str2, String str3, String str4) {
        return new StringBuilder(length)
                .append(str1).append(str2).append(str3).append(str4);
    }

}
