/*
 * Lazily created singleton, reached through get(), that pairs a download entry point with an
 * AsyncTask subclass. The task keeps the ProgressBar handed to it and makes it visible when it
 * starts.
 */
package com.share.util;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

/**
 * 文件下载（单例）
 */

public class AsyncDonwloadFTP {

    private FileAsyncTask task;

    public static AsyncDonwloadFTP get(){
        return AsyncSeekHolder.holder;
    }

    /**
     * 下载文件
     */
    public void download(String url, ProgressBar progressBar){

    }

    static class AsyncSeekHolder {
        private static AsyncDonwloadFTP holder = new AsyncDonwloadFTP();
    }

    class FileAsyncTask extends AsyncTask<String,Void,Boolean>{

        private ProgressBar progress;

        public FileAsyncTask(String path, ProgressBar progressBar){
            this.progress = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the bar can be changed
            // directly here.
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return null;
        }
    }

}
