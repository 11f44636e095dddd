/*
 * Fetches pictures one at a time on one daemon thread and hands each result to the Handler of the
 * caller, shared by the whole process through getInstance. addQueue appends a request and starts a
 * worker when none is running. The worker drains the queue through next() and quits when the queue
 * is empty, clearing worker so the next addQueue starts a new thread. stopDownload empties the
 * queue and detaches the worker; next() and isCurrent() compare worker with the running thread, so
 * a detached thread delivers nothing more and ends at its next loop.
 */
package com.lorriza.studyii.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.lorriza.studyii.Helper;

import java.util.LinkedList;

public class ImageDownloader {
	private static ImageDownloader instance = null;

	private final LinkedList<ImageVO> queue = new LinkedList<ImageVO>();
	private Thread worker = null;

	public static synchronized ImageDownloader getInstance() {
		if(instance == null)
			instance = new ImageDownloader();
		return instance;
	}

	public synchronized void addQueue(ImageVO vo) {
		queue.add(vo);
		if(worker == null) {
			worker = new Thread(download);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public synchronized void stopDownload() {
		queue.clear();
		if(worker != null) {
			worker.interrupt();
			worker = null;
		}
	}

	private synchronized boolean isCurrent() {
		return worker == Thread.currentThread();
	}

	/**
	 * The empty check and the clearing of worker happen under one lock, so an addQueue after this
	 * sees null and starts a new thread; no request is left waiting.
	 */
	private synchronized ImageVO next() {
		if(worker != Thread.currentThread())
			return null;
		if(queue.isEmpty()) {
			worker = null;
			return null;
		}
		return queue.removeFirst();
	}

	private Runnable download = new Runnable() {
		public void run() {
			ImageVO vo;
			// Each request is taken under the lock; a null means the queue ran dry or this thread
			// was detached.
			while((vo = next()) != null) {
				Bitmap bitmap = null;
				try {
					bitmap = Helper.searchImageCache(vo.url, vo.ctx);
				} catch(Exception e) {
					bitmap = null;
				}
				// the caller's index (a list position, or a post's content id) goes back as msg.what, the picture (null on failure) as msg.obj
				if(isCurrent())
					vo.handler.sendMessage(Message.obtain(vo.handler, vo.index, bitmap));
			}
		}
	};

	public static class ImageVO {
		public String url;
		public Context ctx;
		public int index;
		public Handler handler;

		public ImageVO(String url, Context ctx, int index, Handler handler) {
			this.url = url;
			this.ctx = ctx;
			this.index = index;
			this.handler = handler;
		}
	}
}
