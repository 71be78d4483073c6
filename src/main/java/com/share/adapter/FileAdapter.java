/*
 * Lists shared files in a RecyclerView, filtered by the kind chosen with setType. getItemCount
 * rebuilds cacheList from the full list on every call, and onBindViewHolder and onClick index into
 * that filtered list, so positions follow the filtered order. Each row shows the file name and an
 * icon loaded through Glide: images load from their own path, and other kinds show a resource icon
 * chosen by extension. No load starts while the load state is false. Clicks pass the FTP client
 * and the file's local and remote paths to the listener.
 */
package com.share.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.share.ftp.ftpc.FTPClient;
import com.share.impl.OnFileItemClickListener;
import com.share.util.ShareFile;
import com.welmetra.screenplay.R;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.QueryAllFileHolder> implements View.OnClickListener {
    public static final int FILE_TYPE_ALL = 0;
    public static final int FILE_TYPE_IMAGE = 1;
    public static final int FILE_TYPE_VIDEO = 2;
    public static final int FILE_TYPE_DOC = 3;
    private OnFileItemClickListener listener;
    private FTPClient client = null;
    private List<ShareFile> arr;
    private Context context;
    /**
     * One of the FILE_TYPE constants; any other value makes getItemCount empty the list and return
     * 0.
     */
    private int type = FILE_TYPE_ALL;
    /**
     * Filtered copy of arr refilled by getItemCount, so changes to arr show up here only after the
     * next count.
     */
    private List<ShareFile> cacheList = new ArrayList<>();
    /**
     * Gates every icon request in getGlide. As an AtomicBoolean, a value set on another thread is
     * seen by the binding thread.
     */
    private AtomicBoolean load_state = new AtomicBoolean(false);
    private boolean isScrolling = false;

    public FileAdapter(List<ShareFile> arr) {
        this.arr = arr;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns this so the call can be chained after construction. The client is only passed
     * through to the listener on click.
     */
    public FileAdapter setClient(FTPClient client) {
        this.client = client;
        return this;
    }

    public void loadState(boolean loadState) {
        load_state.set(loadState);
    }

    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }

    @NonNull
    @Override
    public QueryAllFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.ftp_file_item, null);
        QueryAllFileHolder fileHolder = new QueryAllFileHolder(view);
        view.setOnClickListener(this);
        return fileHolder;
    }

    @Override
    public void onBindViewHolder(QueryAllFileHolder holder, int position) {
        // The tag is the position in cacheList, which onClick uses to find the file.
        holder.itemView.setTag(position);
        ShareFile shareFile = cacheList.get(position);
        preview(shareFile, holder);
    }

    private void preview(ShareFile shareFile, QueryAllFileHolder holder) {
        String localPath = shareFile.getLocalPath();
        // Extensions are compared in lower case, so Photo.JPG counts as an image. The first
        // matching branch picks both the icon and whether the file itself is loaded.
        String lcPath = localPath.toLowerCase();
        // The full local path is kept on the icon view under a keyed tag, separate from the row's
        // position tag.
        holder.fileIcon.setTag(com.xindawn.R.string.app_name, localPath);
        if (lcPath.endsWith(".apk")) {
            getGlide(true, localPath, R.mipmap.ftp_apk, holder);
        } else if (lcPath.endsWith(".doc") || lcPath.endsWith(".docx")) {
            getGlide(true, localPath, R.mipmap.ftp_doc, holder);
        } else if (lcPath.endsWith(".png") || lcPath.endsWith(".jpg") || lcPath.endsWith(".jpeg") || lcPath.endsWith(".gif")
                || lcPath.endsWith(".bmp") || lcPath.endsWith(".tiff")) {
            // Only images are loaded from the file path; their type icon serves as placeholder and
            // error image.
            getGlide(false, localPath, R.mipmap.ftp_image, holder);
        } else if (lcPath.endsWith(".pdf")) {
            getGlide(true, localPath, R.mipmap.ftp_pdf, holder);
        } else if (lcPath.endsWith(".avi") || lcPath.endsWith(".mp4") || lcPath.endsWith(".flv") ||
                lcPath.endsWith(".rmvb") || lcPath.endsWith(".mov")) {
            getGlide(true, localPath, R.mipmap.ftp_video, holder);
        } else if (lcPath.endsWith(".xls") || lcPath.endsWith(".xlsx")) {
            getGlide(true, localPath, R.mipmap.ftp_xls, holder);
        } else if (lcPath.endsWith(".ppt") || lcPath.endsWith(".pptx")) {
            getGlide(true, localPath, R.mipmap.ftp_ppt, holder);
        } else {
            getGlide(true, localPath, R.mipmap.ftp_other, holder);
        }
        holder.fileName.setText(new File(localPath).getName());
    }

    // local: show the resource icon instead of loading the file itself
    private void getGlide(boolean local, String path, int id, QueryAllFileHolder holder) {
        // When the load state is false, no request is made and the icon view keeps whatever it
        // showed before.
        if (load_state.get()) {
            try {
                // Results are decoded at 80 by 80 and cropped to fill, cached on disk after
                // transformation but not in memory, and shown without animation.
                RequestOptions options = new RequestOptions()
                        .error(id)
                        .centerCrop()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .dontAnimate()
                        .override(80, 80)
                        .placeholder(id);
                // thumbnail(0.1f) also loads a copy at a tenth of the target size, 8 by 8 here,
                // which can show until the full request completes.
                Glide.with(context).asBitmap().load(local ? id : path).apply(options).thumbnail(0.1f).into(holder.fileIcon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public int getItemCount() {
        // Recomputed on every call. With a.jpg, b.mp4 and c.pdf and type FILE_TYPE_IMAGE,
        // cacheList becomes [a.jpg] and the count is 1.
        cacheList.clear();
        if (type == FILE_TYPE_ALL) {
            cacheList.addAll(arr);
        } else if (type == FILE_TYPE_IMAGE) {
            for (ShareFile file : arr) {
                String lowerCase = file.getLocalPath().toLowerCase();
                if (lowerCase.endsWith(".png") || lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg") || lowerCase.endsWith(".gif")
                        || lowerCase.endsWith(".bmp") || lowerCase.endsWith(".tiff")) {
                    cacheList.add(file);
                }
            }
        } else if (type == FILE_TYPE_VIDEO) {
            for (ShareFile file : arr) {
                String lowerCase = file.getLocalPath().toLowerCase();
                if (lowerCase.endsWith(".avi") || lowerCase.endsWith(".mp4") || lowerCase.endsWith(".flv") ||
                        lowerCase.endsWith(".rmvb") || lowerCase.endsWith(".mov")) {
                    cacheList.add(file);
                }
            }
        } else if (type == FILE_TYPE_DOC) {
            for (ShareFile file : arr) {
                String lowerCase = file.getLocalPath().toLowerCase();
                // The document filter includes pdf alongside the spreadsheet, word-processing and
                // presentation formats.
                if (lowerCase.endsWith(".xls") || lowerCase.endsWith(".xlsx") || lowerCase.endsWith(".doc") ||
                        lowerCase.endsWith(".docx") || lowerCase.endsWith(".ppt") || lowerCase.endsWith(".pptx") || lowerCase.endsWith(".pdf")) {
                    cacheList.add(file);
                }
            }
        }
        return cacheList.size();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The tag set in onBindViewHolder gives the index into cacheList as last filtered.
            int position = (int) v.getTag();
            ShareFile shareFile = cacheList.get(position);
            KLog.d("本地:" + shareFile.getLocalPath() + "   远程:" + shareFile.getRemotePath());
            this.listener.onItemClick(client, shareFile.getLocalPath(), shareFile.getRemotePath());
        }
    }

    class QueryAllFileHolder extends RecyclerView.ViewHolder {
        private ImageView fileIcon;
        private TextView fileName;

        QueryAllFileHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.file_name);
            // A TextView must be selected for marquee scrolling, which takes effect only if the
            // layout requests it.
            fileName.setSelected(true);
            fileIcon = itemView.findViewById(R.id.file_icon);
        }
    }

    public void setOnFileItemClickListener(OnFileItemClickListener listener) {
        this.listener = listener;
    }
}
