package cn.quavilix.messages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * @说明: 短信导入
 */
public final class SmsRecordImporter {

	public static ContentResolver resolver = null;

	public static void importRecord(String record) {
		String[] cols = record.split(",", -1);
		// 短信内容中的逗号使列数多于7，多出的列并回短信内容
		int extra = Math.max(cols.length - 7, 0);
		String addr = cols[1];
		String smsContent = cols[2];
		for (int i = 3; i < 3 + extra; i++) {
			smsContent += "," + cols[i];
		}
		String smsDate = cols[3 + extra];
		String smsType = "0";
		if ("发送".equalsIgnoreCase(cols[4 + extra])) {
			smsType = "2";
		} else if ("接收".equalsIgnoreCase(cols[4 + extra])) {
			smsType = "1";
		}

		String smsRead = "3";
		if ("已读".equalsIgnoreCase(cols[5 + extra])) {
			smsRead = "1";
		} else if ("未读".equalsIgnoreCase(cols[5 + extra])) {
			smsRead = "0";
		}

		if ("我".equalsIgnoreCase(cols[6 + extra])) {
		} else {
		}

		String thread_id = "-1";
		String threadState = "old";
		String thread_col_name = "thread_id";
		// 先通过联系人查询ThreadID
		Cursor cursor = resolver.query(BaseServlet.smsUri,// SMS表
				new String[] { thread_col_name },// 只查询thread_id
				"address = ? and type in (1,2)",// WHERE语句
				new String[] { addr }, // WHERE语句中的参数
				"_id limit 0,1"// ORDER BY语句，只取第一条
				);
		Cursor newCursor = null;
		// 将光标移动到下一行，从而判断该结果集是否还有下一条数据，如果有则返回true，没有则返回false
		if (cursor != null && cursor.moveToNext()) {
			thread_id = cursor.getString(0);
			Log.d("messages", "old_" + thread_col_name + "=" + thread_id
					+ " on address2=" + addr);
			threadState = "OLD";
			cursor.close();
		} else {
			// 该号码还没有会话，直接存入
			Uri u = insertMessage(addr, smsContent, smsDate, smsType,
					smsRead, thread_id);

			// 重新查询

			newCursor = resolver.query(BaseServlet.smsUri,// SMS表
					new String[] { thread_col_name },// 只查询thread_id
					"address = ? and type in (1,2)",// WHERE语句
					new String[] { addr }, // WHERE语句中的参数
					"_id limit 0,1"// ORDER BY语句，只取第一条
					);
			boolean hasData = newCursor.moveToNext();
			if (hasData) {
				if (!newCursor.isNull(0)) {
					// 再重新获取ThreadID
					thread_id = newCursor.getString(0);
					Log.d("messages", "new_uri_msg=" + u + ",new_"
							+ thread_col_name + "=" + thread_id
							+ " on address2=" + addr);
					threadState = "NEW";
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		if (newCursor != null) {
			newCursor.close();
		}

		if ("NEW".equalsIgnoreCase(threadState)) {

		} else if ("OLD".equals(threadState)) {
			// 旧的会话
			Log.d("messages", thread_col_name + "=" + thread_id + ","
					+ "address=" + addr + "," + "body=" + smsContent + ","
					+ "date=" + smsDate + ",read=" + smsRead + ","
					+ "type=" + smsType);

			Uri u = insertMessage(addr, smsContent, smsDate, smsType, smsRead,
					thread_id);
			Log.d("messages", "u=" + u);
		} else {
			Log.d("messages", "old but thread is -1");
		}
	}

	private static Uri insertMessage(String addr, String smsContent,
			String smsDate, String smsType, String smsRead, String thread_id) {

		ContentValues values = new ContentValues();
		if (!"-1".equalsIgnoreCase(thread_id)) {
			values.put("thread_id", thread_id);
		}
		values.put("address", addr);
		values.put("body", smsContent);
		values.put("read", smsRead);
		values.put("type", smsType);
		values.put("date", BaseServlet.parseDate(smsDate));

		return resolver.insert(BaseServlet.smsUri, values);
	}

}
