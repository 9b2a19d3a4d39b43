/*
 * Imports messages from an uploaded CSV. The upload is saved under messageDir, and the first saved
 * file is read line by line as UTF-8. The header line is skipped and every other line goes to
 * SmsRecordImporter. The body is "1" on success and "-1" on any failure.
 */
package cn.quavilix.messages;

import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.fileop.PcFile2Phone;

/**
 *	短信导入
 */
public class MessageImport extends BaseServlet {
	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setCharacterEncoding("utf-8");
		res.setContentType("text/html;charset=utf-8");
		res.setStatus(HttpServletResponse.SC_OK);
		PrintWriter writer=res.getWriter();
		Log.d("messages", "--------MessageImport-------- ");
		List<String> fileNames = PcFile2Phone.upload(BaseServlet.messageDir, req , true);
		// No saved file means there is nothing to import, so the answer is "-1".
		if(fileNames == null || fileNames.size() == 0){
			Log.e("EX", "fileNames==null || fileNames.size()==0");
			writer.print("-1");
			return;
		}
		//step-1;读取内容
		String filePathName=fileNames.get(0);
		Log.d("messages", "step-1-ok,filePathName="+filePathName);
		
		//step-2:处理内容
		InputStream in=null;
		try {
			Uri uri=Uri.parse("file://"+filePathName);
			in=contentResolver.openInputStream(uri);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			String inputLine="";
			int lineIndex=0;
			while( (inputLine=reader.readLine())!= null){
				Log.d("messages", "inputLine="+inputLine);
				// Line one is the header that the export writes; lineIndex only serves to detect
				// it.
				if(lineIndex<1){//头行
					lineIndex++;
					continue;
				}else{
					try {
						// The importer's static resolver is assigned from this servlet's shared
						// resolver before each call.
						SmsRecordImporter.resolver =contentResolver;
						SmsRecordImporter.importRecord(inputLine);
						lineIndex++;
					} catch (ArrayIndexOutOfBoundsException e) {
						Log.d("messages", "ArrayIndexOutOfBoundsException,pass one message!");
						continue;
					} catch (SQLiteException e) {
						Log.d("messages", "SQLiteException,pass one message!");
						continue;
					}
				}
			}
			reader.close();
			Log.d("messages", "-----OK----");
		} catch (Exception e) {
			Log.e("messages", "step-2,e="+e);
			if(in!=null){
				in.close();
			}
			writer.print("-1");
			return;
		}
		Log.d("messages", "step-2-ok , pls check message on PHONE ");
		writer.print("1");
		writer.flush();
		
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
			 {
		this.doPost(req, res);
	}
	
	

}
