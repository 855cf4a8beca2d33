/*
 * Wraps android.util.Log behind the ConstantsIgnore.Logger_Visble switch: with it off, every
 * method returns without logging, and every method swallows its own exceptions. d, i, w, e and
 * debugEntire use their TAG as the format text and print under the fixed LOG_TAG, and debugEntire
 * splits long text into chunks. debugSR1_Basic hands tag and message to Log.d unchanged.
 * debugSR1_Full formats msg and splits it under the caller's tag. A trailing Throwable argument is
 * appended as a stack trace.
 */
package es.obnotix.stayWeex.appframework.sr.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import es.obnotix.stayWeex.appframework.constants.ConstantsIgnore;

import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Logger {

    private static final String LOG_TAG = "LOGTAG";

    /**
     * Longest chunk that debugEntire and debugSR1_Full write as one log entry.
     */
    private final static int ENTRY_MAX_LEN = 4000;

    public static void d(String TAG,Object ... args)
    {
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log(Log.DEBUG,false,TAG,args);
            }catch (Exception e){}
        }
    }

    public static void debugEntire(String TAG, Object ... args){
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log(Log.DEBUG,true,TAG,args);
            }catch (Exception e){}
        }
    }

    public static void debugSR1_Basic(String TAG, String msg){
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                Log.d(TAG,msg);
            }catch (Exception e){}
        }
    }

    public static void debugSR1_Full(String TAG,String msg,Object ... args){
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log_SR1(TAG,Log.INFO,true,msg,args);
            }catch (Exception e){}
        }
    }

    public static void i(String TAG,Object ... args)
    {
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log(Log.INFO,false,TAG,args);
            }catch (Exception e){}
        }
    }

    public static void w(String TAG,Object ... args)
    {
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log(Log.WARN,false,TAG,args);
            }catch (Exception e){}
        }
    }

    public static void e(String TAG,Object ... args)
    {
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                log(Log.ERROR,false,TAG,args);
            }catch (Exception e){}
        }
    }
    /**
     * TAG is the format text here, so Logger.d("id {}", 5) logs "id 5" under LOG_TAG.
     * String.format ignores extra args when there is no placeholder, so a call such as
     * debugEntire("X:", "y") logs only "X:".
     */
    private static void log(int logType,boolean allMsg,String TAG,Object ... args){
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                String message;
                if (TAG != null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    // if there are arguments after the tag (>1) and the last element is a throwable
                    Object[] strArgs = Arrays.copyOf(args, args.length - 1);
                    Throwable e = (Throwable) args[args.length - 1];

                    // Only the earlier args fill the format, and the Throwable's stack trace
                    // follows on a new line.
                    message = formatMessage(TAG, strArgs) + '\n' + Log.getStackTraceString(e);
                } else {
                    message = formatMessage(TAG, args);
                }

                if (allMsg)
                {
                    while (!message.isEmpty()) {
                        // split the message up into reasonable sized log entries
                        int newLine = message.lastIndexOf('\n', ENTRY_MAX_LEN);
                        // Cut at the last newline within the first ENTRY_MAX_LEN characters so
                        // entries end on line breaks. If there is none, cut at the limit.
                        int cut = newLine;
                        if (cut == -1) {
                            cut = Math.min(ENTRY_MAX_LEN, message.length());
                        }
                        Log.println(logType, LOG_TAG, message.substring(0, cut));
                        if (newLine != -1) {
                            // Skips the newline itself. Example: 9000 characters with no newline
                            // print as 4000, 4000 and 1000, while a newline at index 3500 gives a
                            // first entry of 3500 characters.
                            cut++;
                        }
                        message = message.substring(cut);
                    }
                }
                else
                {
                    Log.println(logType, LOG_TAG, message);
                }

            }catch (Exception e){}
        }
    }


    /**
     * Same as log, but msg is the format text and TAG is the tag used for each entry.
     */
    private static void log_SR1(String TAG,int logType,boolean allMsg,String msg,Object ... args){
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                String message;
                if (msg != null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    // if there are arguments after the tag (>1) and the last element is a throwable
                    Object[] strArgs = Arrays.copyOf(args, args.length - 1);
                    Throwable e = (Throwable) args[args.length - 1];

                    message = formatMessage(msg, strArgs) + '\n' + Log.getStackTraceString(e);
                } else {
                    message = formatMessage(msg, args);
                }

                if (allMsg)
                {
                    while (!message.isEmpty()) {
                        // split the message up into reasonable sized log entries
                        int newLine = message.lastIndexOf('\n', ENTRY_MAX_LEN);
                        int cut = newLine;
                        if (cut == -1) {
                            cut = Math.min(ENTRY_MAX_LEN, message.length());
                        }
                        Log.println(logType, TAG, message.substring(0, cut));
                        if (newLine != -1) {
                            cut++;
                        }
                        message = message.substring(cut);
                    }
                }
                else
                {
                    Log.println(logType, TAG, message);
                }

            }catch (Exception e){}
        }
    }

    /**
     * Turns each "{}" into "%s" before String.format, so ("id {} of {}", 3, 7) gives "id 3 of 7".
     * If formatting throws, the raw text is followed by the args list, so "50%" with no args gives
     * "50%[]". A null msg, or logging switched off, gives "".
     */
    private static String formatMessage(String msg, Object ... args) {
        String resolvedString="";
        if(ConstantsIgnore.Logger_Visble)
        {
            try {
                if (msg != null) {
                    String format = msg.replaceAll("\\{\\}", "%s");
                    // if format fails, just the text will be shown
                    resolvedString = String.format(format, args);   // could still throw an exception
                } else {
                    resolvedString = "";
                }
            } catch (Exception e) {
                try {
                    resolvedString = msg + Arrays.toString(args);
                } catch (Exception ex) {}
            }
        }
        return resolvedString;
    }
}
