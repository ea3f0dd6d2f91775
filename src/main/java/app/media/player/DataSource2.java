package app.media.player;

import java.io.IOException;

/**
 * <p>封装媒体数据读取类</p>
 */
public interface DataSource2 {

    /**
     * <p>关闭数据读取</p>
     * @throws IOException
     */
    void close() throws IOException;

    /**
     * 获取数据大小，单位字节
     * @return a long
     * @throws IOException if an i/o exception occurred
     */
    long getSize() throws IOException;

    /**
     * Called to request reading at the targeted position.
     *
     * @param position the position to begin reading from
     * @param buffer the buffer to read data into
     * @param offset the offset into the buffer to store data
     * @param size the number of bytes to read
     * @return the number of bytes read
     * @throws IOException if an i/o exception occurred
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;
}
