package cn.quavilix.messages;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @说明: 将内容写到本地文件
 */
public final class MessageFileWriter extends Thread {

	private String directory = "/sdcard"; // 存放文件的目录
	private String content = ""; // 要写入文件的内容
	private String fileNamePrefix = ""; // 文件名前缀
	public String filePath = null; // 文件路径 目录/Message-前缀-时间.txt

	public MessageFileWriter(String dirPath, String content, Context context,
			String prefix) {
		directory = dirPath;
		this.content = content;
		fileNamePrefix = prefix;

		File tempFile = new File(directory);
		if ((!tempFile.exists()) || (!tempFile.isDirectory())
				|| (!tempFile.canRead())) {
			if (!tempFile.mkdirs()) {
				Log.e("EX", "--------mTargetDirectory is error");
				return;
			}
		}
		// 文件名
		String fileName = fileNamePrefix
				+ "-"
				+ new SimpleDateFormat("yyyy-MM-dd-HH-mm")
						.format(new Date(System.currentTimeMillis()));
		// 最终路径
		filePath = directory + "/Message-" + fileName + ".txt";

		if (TextUtils.isEmpty(filePath)) {
			filePath = null;
			Log.e("EX", "--------mTargetDirectory is error");
		}
	}

	@Override
	public final void run() {
		try {
			OutputStream fs = new FileOutputStream(filePath);
			try {
				fs.write(content.getBytes());
				fs.flush();
			} finally {
				fs.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("EX", "---" + e);
		} catch (IOException e) {
			Log.e("EX", "---" + e);
		}

	}

}
