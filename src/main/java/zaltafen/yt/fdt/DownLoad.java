/*
 * Downloads one URL into a local file over several threads. DownloadTask reads the content length,
 * splits it into threadNum equal byte ranges plus a remainder range, and starts one
 * FileDownloadThread per range. Each of those requests only its range with an HTTP Range header
 * and writes it at the matching offset of the same file. DownloadTask then polls every thread's
 * finish flag and sets the static complete flag, which callers read; fileSize is static and so
 * shared by all DownloadTask instances.
 */
package zaltafen.yt.fdt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * 进行多线程下载的类
 */
public class DownLoad {

    private static int num = 5; //下载的线程数量
    private static int fileSize = 0;  //下载的文件长度

    /**
     * Set to true only by DownloadTask.run after its waiting loop ends; since segment threads mark
     * themselves finished even on failure, true alone does not show that every byte arrived.
     */
    public static boolean complete = false;

    public static class DownloadTask extends Thread {
        private String urlStr;
        private String fileName;
        private int blockSize;
        private int downloadSizeMore;
        private int threadNum;

        public DownloadTask(String urlStr, int threadNum, String fileName) {
            this.urlStr = urlStr;
            this.threadNum = threadNum;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            try {
                URL url = null;
                url = new URL(urlStr);
                URLConnection con = url.openConnection();
                fileSize = con.getContentLength();
                // Example: fileSize 1003 and threadNum 5 give blockSize 200 and downloadSizeMore
                // 3, so segments cover bytes 0-199 through 800-999 and the remainder thread starts
                // at 1000. A threadNum of 0 throws ArithmeticException here, which the catch only
                // prints.
                blockSize = fileSize / threadNum;
                downloadSizeMore = (fileSize % threadNum);
                File file = new File(fileName);
                // Deleted first because each segment opens the file in "rw" mode and writes in
                // place, so bytes left from an older, longer file would otherwise remain past the
                // new end.
                if (file.exists()) {
                    file.delete();
                }
                //为每个分段新建下载线程
                FileDownloadThread[] fds = new FileDownloadThread[threadNum];
                for (int i = 0; i < threadNum; i++) {
                    // Segment i covers the inclusive range blockSize*i to (i+1)*blockSize-1, so
                    // neighbouring segments neither overlap nor leave gaps.
                    FileDownloadThread fdt = new FileDownloadThread(urlStr, file, blockSize * (i), (i + 1) * blockSize - 1);
                    fdt.start();
                    fds[i] = fdt;
                }
                //下载剩余不足一个分段的部分
                FileDownloadThread fdt = new FileDownloadThread(urlStr, file, threadNum * blockSize, threadNum * blockSize + downloadSizeMore);
                fdt.start();

                //等待下载完成，退出
                boolean finished = false;
                // Busy-waits without sleeping until every segment thread in fds and the remainder
                // thread report finished.
                while (!finished) {
                    // Seeded from the remainder thread, then forced back to false while any
                    // segment is still running, so the loop exits only when all threadNum+1
                    // threads are done.
                    finished = fdt.isFinished();
                    for (int i = 0; i < threadNum; i++) {
                        if (!fds[i].isFinished()) {
                            finished = false;
                        }
                    }
                }
                // Set only once every segment has finished.
                complete = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 实现文件下载的线程
     */
    public static class FileDownloadThread extends Thread {
        private String url;
        private File file;
        private boolean finish = false;
        /**
         * Counts only bytes inside start..end; bytes a read returns past end are still written to
         * the file but not counted.
         */
        private int downloadSize;
        private int start;
        private int end;
        private int curPosition; // 当前下载的位置

        /**
         * 实现文件多线程下载
         */
        public FileDownloadThread(String url, File file, int start, int end) {
            this.url = url;
            this.file = file;
            this.start = start;
            this.end = end;
            this.curPosition = start;
        }

        /**
         * 执行文件下载和写入本地磁盘
         */
        @Override
        public void run() {
            //缓冲区大小
            final int TOTAL_BUFFER_SIZE = 1024;
            try {
                byte[] buffer = new byte[TOTAL_BUFFER_SIZE];
                RandomAccessFile tmpAccessFile = null;

                tmpAccessFile = new RandomAccessFile(file, "rw");

                //使用URL读取文件完成
                URLConnection conn = null;
                URL url_new = new URL(url);
                conn = url_new.openConnection();
                // HTTP byte ranges are inclusive at both ends, matching the inclusive end computed
                // by DownloadTask.
                conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
                tmpAccessFile.seek(start);
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                while (curPosition <= end) {
                    int len = bis.read(buffer, 0, TOTAL_BUFFER_SIZE);
                    if (len == -1) {
                        break;
                    }
                    tmpAccessFile.write(buffer, 0, len);
                    curPosition = curPosition + len;
                    if (curPosition > end) {
                        // Example: start 0, end 199 and a first read of 1024 bytes make
                        // curPosition 1024, so 1024 - (1024 - 199) + 1 = 200 bytes are counted,
                        // exactly the range's length.
                        downloadSize += len - (curPosition - end) + 1;
                    } else {
                        downloadSize += len;
                    }
                }
                // finish is set in the finally block, also when an exception is thrown, so a
                // failed segment does not keep the waiting loop spinning.
                bis.close();
                tmpAccessFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.finish = true;
            }
        }

        /**
         * 判断是否下载完毕的状态
         */
        public boolean isFinished() {
            return finish;
        }


    }


}
