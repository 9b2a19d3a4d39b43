package cn.quavilix.messages;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MessageSend extends BaseServlet {
	private static final long serialVersionUID = 1L;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("utf-8");
		response.setContentType("application/json;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer = response.getWriter();

		String phoneNumber = request.getParameter("number");
		String message = request.getParameter("message");
		Log.d("messages", "phoneNumber=" + phoneNumber + "|" + "message="
				+ message);

		// 如果phoneNumber与message为空，则返回-1
		if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(message)) {
			Log.d("messages", "phoneNumber  or message is null");
			writer.print("-1");
			return;
		}

		if (!isSimReady()) {
			Log.d("messages", "SIM卡不能使用！ ");
			writer.print("-1");
			return;
		}
		if (!hasNetwork()) {
			Log.d("messages", "network is not Connected ");
			writer.print("-1");
			return;
		}

		String numbers = formatNumbers(phoneNumber);
		Log.d("messages", "sendNumber=" + numbers);
		String[] sendNumbers = numbers.split(",");
		SmsManager smsManager = SmsManager.getDefault();
		for (String sendNumber : sendNumbers) {
			if (PhoneNumberUtils.isWellFormedSmsAddress(sendNumber)) {
				String number = lastElevenDigits(sendNumber);
				String content;
				// 用联系人姓名替换占位符@#@，找不到姓名时替换为<^~^>
				if (message.contains("@#@")) {
					// 获取联系人姓名
					String contactName = getContactName(number);
					if (contactName == "") {
						content = message.replaceAll("@#@", "<^~^>");
					} else {
						content = message.replace("@#@", contactName);
					}
				} else {
					content = message;
				}

				if (content.length() < 70) {
					// 按普通短信发送
					smsManager.sendTextMessage(number, null, content, null,
							null);
				} else {
					// 按长短信发送
					smsManager.sendMultipartTextMessage(number, null,
							smsManager.divideMessage(content), null, null);
				}

				// 将已发送的短信写入短信数据库
				ContentValues values = new ContentValues(6);
				values.put("address", number);
				values.put("date", System.currentTimeMillis());
				values.put("read", 1);
				values.put("body", content);
				values.put("type", Sms.MESSAGE_TYPE_SENT);

				Uri new_message_uri = contentResolver.insert(smsUri, values);
				Log.d("messages", "new_message_uri=" + new_message_uri);
			} else {
				Log.e("EX",
						"PhoneNumberUtils.isWellFormedSmsAddress(number)? -- EXCEPTION");
				Log.e("EX", "phoneNumber=" + sendNumber);

			}
		}
		writer.print("1");
		writer.flush();
	}

	/**
	 * 去除phoneNumber 中为空或含空格的号码
	 */
	private static String formatNumbers(String phoneNumber) {
		List<String> numberList = new ArrayList<String>();
		String[] numbers = phoneNumber.split(",");
		for (String str : numbers) {
			if (!TextUtils.isEmpty(str)) {
				if (!str.trim().contains(" ")) {
					numberList.add(str);
				}
			}
		}
		return numberList.toString().replace("[", "").replace("]", "").replace(" ", "");
	}

}
