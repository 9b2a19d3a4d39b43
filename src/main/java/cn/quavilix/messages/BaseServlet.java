/*
 * Shared base for the SMS endpoints. init copies a ContentResolver and a Context from servlet
 * context attributes; the resolver goes into a static field, so the static query helpers work only
 * after some subclass has been initialised. The folder, count and search helpers query the SMS
 * provider with one column list, and that list's order fixes the indexes subclasses read. The
 * date, number and contact helpers normalise values for the subclasses' JSON and CSV output.
 */
package cn.quavilix.messages;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class BaseServlet extends HttpServlet {
	public static final String messageDir =Environment.getExternalStorageDirectory().getAbsolutePath()+"/quavilix/messages";
	private static final long serialVersionUID = 3203085156267153962L;

	static{
		//创建文件案目录
		File file = new File(messageDir);
		// Runs once at class load, so the directory exists before the first export or import.
		if (!file.exists()) {
			file.mkdir();
		}
	}
	
	public Context context=null;
	
	/*短信查询的标准URI*/
	public final static  Uri smsUri = Uri.parse("content://sms/");
	
	public static ContentResolver getContentResolver() {
		return contentResolver;
	}
	
	/**
	 * Shared by all subclasses; each init overwrites it.
	 */
	public static ContentResolver contentResolver;
	
	/**
	 * Subclasses read these by index: 0 _id, 1 thread_id, 2 address, 3 person, 4 date, 5 body, 6
	 * type, 7 read.
	 */
	public final String[] messageColumns = { BaseColumns._ID, "thread_id", "address",
												"person", "date", "body", "type","read" };
	
	@Override
	public  void init(ServletConfig config) throws ServletException {
		super.init(config);
		contentResolver=(ContentResolver) config.getServletContext().getAttribute("org.mortbay.ijetty.contentResolver");
		context=(Context) config.getServletContext().getAttribute("org.mortbay.ijetty.context");
		context.getApplicationInfo();
	}
	
	/**
	 * 根据类型统计短信数量,
	 * type为unread,all,或者sms下的子目录(如sent,inbox)
	 */
	public static int countMessages(String type) {
		Cursor cursor = null;
	      if ("unread".equalsIgnoreCase(type)) { // 未读短信统计
	          cursor = contentResolver.query(smsUri, null, "read=0", null, null);
	      } else if ("all".equalsIgnoreCase(type)) {
	        cursor = contentResolver.query(smsUri, null, "type in (1,2)", null, null);
	      } else {
	        cursor = contentResolver.query(Uri.withAppendedPath(smsUri, type), null, null, null, null);
	      }
	      int count = 0;
	      if (cursor != null) {
	        count = cursor.getCount();
	        cursor.close();
	      }
	    return count;
	}
	
	
	/**
	 * 根据关键字,查询所有相关短信息
	 */
	public final Cursor searchMessages(String keyWord, String sort) {
	    // The keyword is bound inside % wildcards, so it matches anywhere in the body. The sort
	    // may carry a LIMIT for paging, and the caller closes the cursor.
	    return contentResolver.query(smsUri, messageColumns, "body like ?", new String[]{"%" + keyWord + "%"}, sort);
	}
	
	public static String formatDate(long date) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe across
		// request threads.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormat.format(date);
	}
	
	
	/**
	 * 查询短信息
	 * folder=unread,sent,inbox,all
	 * sort
	 *   sms.date asc
	 *   sms.date desc 
	 */
	public final Cursor queryFolder(String folder, String sort) {
	    Cursor cursor = null;
	    // Uses the same selection rules as countMessages. The caller closes the returned cursor,
	    // which may be null.
	    if ("unread".equalsIgnoreCase(folder))
	      cursor = contentResolver.query(smsUri, messageColumns, "read=0", null, sort);
	    else if ("all".equalsIgnoreCase(folder))
	      cursor = contentResolver.query(smsUri, messageColumns, "type in (1,2)", null, sort);
	    else
	      cursor = contentResolver.query(Uri.withAppendedPath(smsUri, folder), messageColumns, null, null, sort);
	    return cursor;
	}
	
	
	public static long parseDate(String dateString) {
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			return dateFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			Log.e("messages", "dateString="+dateString+",e"+e);
			return  System.currentTimeMillis();
		}
	}
	
	
	//判断是否有移动网络信息
	public final boolean hasNetwork(){		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 		
		if(null!=connectivityManager){
			// The result is true whenever a mobile NetworkInfo exists; its state is only logged.
			NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			Log.d("messages", "1-info="+info);
			if(null!=info){
				Log.d("messages", "2-info.getState()="+info.getState());
				Log.d("messages", "3-NetworkInfo.State.CONNECTED="+NetworkInfo.State.CONNECTED);
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	public final boolean isSimReady(){
		boolean	canUse	=	false;
		TelephonyManager	telephonyManager	=	(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// READY and UNKNOWN give true; ABSENT and every other state give false.
		switch (telephonyManager.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			canUse	=	false;
			Log.d("messages","手机没有SIM卡");
			break;
		case TelephonyManager.SIM_STATE_READY:
			canUse	=	true;
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			canUse	=	true;
			Log.d("messages","SIM卡需解锁或状态未知！");
			break;
		default:
			break;
		}
		return	canUse;
	}
	
	
    public static boolean isPhoneNumber(String str) {
        // The whole string must match: an optional "+digits", an optional "(digits)", then at
        // least four characters that start and end with a digit. "+1 (555) 123-4567" matches;
        // "123" is too short.
        Pattern p = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?(\\([0-9]+\\)[\\- \\.]*)?([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");
        Matcher m = p.matcher(str);
        return m.matches();
		
	}
	
    /**
     * 获取最后十一位号码,目的是为了规范号码格式,方便统一处理
     */
	public static String lastElevenDigits(String number){
		int length =number.length();
		// "0012345678901" (13 characters) becomes "12345678901"; 11 or fewer characters pass
		// through unchanged. number must not be null.
		if (length>11) {
			number =	number.substring(length-11 , length);
		}
		return number;
	}
	
	/**
	 * 根据电话号码查询联系人的姓名
	 * @param fullNumber  电话号码
	 */
	public static String getContactName(String fullNumber){
		String name="";
		if(TextUtils.isEmpty(fullNumber)){
			return name;
		}
		//构建URI
		Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,    
				Uri.encode(fullNumber));
		//查询数据库
		Cursor cursor=contentResolver.query(uri,
				new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, "display_name limit 0,1 ");
		// "limit 0,1" in the sort keeps one row; with no match the result stays "".
		if (cursor != null) {
			while (cursor.moveToNext()) {
				name = cursor.getString(0);
			}
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return name;
	}
	
	// 通过在投影中拼接SQL,联合threads和canonical_addresses表查询会话的号码
	public static String getThreadAddress(String threadId) {
		// Only digit-only ids reach the SQL concatenation below. Other ids return null, and an id
		// with no matching row returns "".
		if(TextUtils.isEmpty(threadId) || !TextUtils.isDigitsOnly(threadId)){
			return null;
		}
	    String address = "";
	    // The provider builds SELECT <projection> FROM its table, so this projection supplies its
	    // own FROM and WHERE. The trailing "--" comments out the rest of the statement, and column
	    // 1 of the result is the address.
	    String selection = " a._id, b.address from threads a, canonical_addresses b " +
		    "where a.recipient_ids = b._id and a._id="+threadId+"--";
	    Cursor cursor = contentResolver.query(smsUri, 
	    		new String[]{selection}, null, null, null);
	    if ((cursor == null) || (cursor.getCount() == 0)) {
	      if (cursor != null) {
	        cursor.close();
	      }
	      return "";
	    }
	    cursor.moveToFirst();
	    address = cursor.getString(1);
	    cursor.close();
	    cursor = null;
	    return address;
	  }
	
}
