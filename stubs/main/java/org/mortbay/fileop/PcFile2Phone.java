/*
 * Stand-in for i-Jetty's PcFile2Phone, host code that the phone's i-Jetty app hands to the web app
 * and that no registry serves. Only the member this project calls; the multipart parsing is
 * commons-fileupload's.
 */
package org.mortbay.fileop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;

public final class PcFile2Phone {

	/**
	 * Writes each file of a multipart request into dir (made when missing) under the file's own
	 * name and returns the written files' paths; empty when the request carries no file.
	 * replace: whether a file of that name already in dir is replaced.
	 */
	public static List<String> upload(String dir, HttpServletRequest request, boolean replace) {
		List<String> paths = new ArrayList<String>();
		if (!ServletFileUpload.isMultipartContent(request)) {
			return paths;
		}
		File folder = new File(dir);
		folder.mkdirs();
		try {
			for (FileItem item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request)) {
				String name = FilenameUtils.getName(item.getName());
				if (item.isFormField() || name == null || name.isEmpty()) {
					continue;
				}
				File file = new File(folder, name);
				if (file.exists() && !replace) {
					continue;
				}
				file.delete();
				item.write(file);
				paths.add(file.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}
}
