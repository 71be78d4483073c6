/*
 * Serves files from the app's asset folder over plain HTTP on TCP port 8080 for as long as the
 * service lives. onCreate builds a cached thread pool and starts one listener thread that binds
 * the port and accepts connections in a loop, handing each socket to the pool. On a pool thread,
 * buileRemoteSocket reads only the request line and, for GET requests, passes the path to
 * response. response opens the matching asset and streams it back after a status line and an
 * extension-based Content-Type header. onDestroy clears the loop flag, closes the server socket,
 * then shuts the pool down.
 */
package com.welmetra.screenplay.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.socks.library.KLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpClientService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        KLog.d("hd", "HttpClientService服务启动");
        threadPool = Executors.newCachedThreadPool();
        startAsync();
    }

    private ExecutorService threadPool;
    private ServerSocket serverSocket;
    private boolean isEnable;
    private InetSocketAddress address;

    private void startAsync() {
        isEnable = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    address = new InetSocketAddress(8080);
                    serverSocket = new ServerSocket();
                    serverSocket.setSoTimeout(0);
                    // Set before bind so the port can be bound again while connections from an
                    // earlier run are still closing.
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(address);
                    while (isEnable) {
                        final Socket socket = serverSocket.accept();
                        threadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    KLog.d(socket);
                                    buileRemoteSocket(socket);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        // Closing here also covers requests that are not GET or
                                        // that fail before response closes the socket itself; a
                                        // second close on a closed Socket has no effect.
                                        socket.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Also reached when stopAsync closes the server socket, because the blocked
                    // accept then throws, which ends the listener thread.
                    KLog.d("端口被占用...");
                }
            }
        }).start();
    }

    private void buileRemoteSocket(Socket socket) throws Exception {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String request = bufferedReader.readLine();
        if (request.startsWith("GET")) {
            // For "GET /css/a.css HTTP/1.1" the first split gives "/css/a.css"; the second split
            // on a space leaves that token unchanged as its only element.
            String[] getPath = request.split(" ")[1].split(" ");
            response(socket, getPath[0]);
        }
    }

    public void response(Socket client, String path) throws Exception {

        OutputStream out = client.getOutputStream();
        PrintStream ps = new PrintStream(out);

        String str = path.substring(1);
        if (str.equals("")) {
            // Stripping the leading slash turns a request for "/" into the empty string, which is
            // served as index.html.
            str = "index.html";
        }

        // Throws before any header is written if the asset does not exist, so the client gets no
        // response and the pool task's catch logs the exception.
        InputStream is = getAssets().open(str);
        ps.println("HTTP/1.1 200 OK");
        // Extensions outside these five get no Content-Type header at all.
        if (str.endsWith(".html")) {
            ps.println("Content-Type:text/html");
        } else if (str.endsWith(".js")) {
            ps.println("Content-Type:text/js");
        } else if (str.endsWith(".css")) {
            ps.println("Content-Type:text/css");
        } else if (str.endsWith(".jpg")) {
            ps.println("Content-Type:image/jpeg");
        } else if (str.endsWith(".png")) {
            ps.println("Content-Type:image/png");
        }
        ps.println();
        // Flushed before the body so the header text reaches the socket ahead of the raw bytes
        // written straight to out.
        ps.flush();
        int len = 0;
        byte[] buffer = new byte[8 * 1024];
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
        is.close();
        out.close();
        client.close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAsync();
        threadPool.shutdown();
    }

    public void stopAsync() {
        isEnable = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
