/*
 * Persists one byte array in a data file and a ".bak" copy, each laid out as a 4096-byte header
 * page (payload size, version, digest length, SHA-1 digest) followed by the payload. Each public
 * read or update runs on a new worker thread that the caller joins, under a lock on the instance.
 * Before any work, open checks the data file and repairs it from the backup, or resets it to an
 * empty header if the backup is also bad. transaction passes the cached or loaded bytes to the
 * caller's update and writes the result to both files, while load reads and verifies the data
 * file. lastVersion and lastData carry state from one call to the next.
 */
package jp.solvolor.LibUtil

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.concurrent.thread

/**
 * Loops because one write may take only part of the buffer; it writes from the buffer's position
 * up to its limit.
 */
@Throws(IOException::class)
fun ByteBuffer.writeRemaining(fc: FileChannel) {
    while (remaining() > 0) {
        fc.write(this)
    }
}

/**
 * A -1 return before the buffer is full means the file ended early, which is reported as an
 * IOException.
 */
@Throws(IOException::class)
fun ByteBuffer.readRemaining(fc: FileChannel) {
    while (remaining() > 0) {
        if (-1 == fc.read(this)) {
            throw IOException("unexpected EOF")
        }
    }
}

class TransactionalFileAccess {
    val path: String
    private val dataFile: File
    private val backupFile: File

    /**
     * Shared by save, load and validate, so they must not overlap; the public entry points
     * serialize them with synchronized(this).
     */
    private val bbHeader = ByteBuffer.allocate(pageSize)
    /**
     * -1 means nothing has been loaded or saved yet, which makes the next save start at version 1.
     */
    private var lastVersion = -1
    private var lastHashLength = -1
    /**
     * Only the first lastHashLength bytes hold the digest read from the last header.
     */
    private val lastHash = ByteArray(pageSize)
    /**
     * Once this is set, transaction skips reading the file and uses these bytes.
     */
    private var lastData: ByteArray? = null

    constructor(path_:String) {
        path = path_
        dataFile = File(path_)
        backupFile = File("$path_.bak")
    }

    @Throws(IOException::class)
    private fun saveImpl(data: ByteArray, dataFileChannel: FileChannel, backupFileChannel: FileChannel) {
        val size = data.size
        val digest = digestFrom(data)
        // Example: a last version of 7 gives 8; -1, 0 or Int.MAX_VALUE all give 1.
        val version = lastVersion.let { if(it!=Int.MAX_VALUE && it>0) it+1 else 1 }

        // The data file is fully written and forced before the backup is touched, so a failure
        // while writing one file leaves the other as a complete copy for restore.
        writeToChannel(dataFileChannel, this, data, size, version, digest)
        writeToChannel(backupFileChannel, this, data, size, version, digest)

        // 保存した内容を次回の transaction で使う
        lastVersion = version
        lastData = data
    }

    @Throws(IOException::class)
    private fun writeToChannel(
            channel: FileChannel,
            access: TransactionalFileAccess,
            data: ByteArray,
            size: Int,
            version: Int,
            digest: ByteArray) {

        channel.position(0)

        access.bbHeader.clear()
        access.bbHeader.putInt(size)
        access.bbHeader.putInt(version)
        access.bbHeader.putInt(digest.size)
        access.bbHeader.put(digest)
        // Only the position is reset and the limit stays at capacity, so the whole page is
        // written, not just the 12 int bytes plus the 20-byte digest.
        access.bbHeader.position(0)
        access.bbHeader.writeRemaining(channel)

        channel.position(pageSize.toLong())
        ByteBuffer.wrap(data).writeRemaining(channel)
        // Removes any tail left by a longer earlier payload; for example, a 100-byte payload
        // leaves a file of 4196 bytes.
        channel.truncate((size + pageSize).toLong())
        channel.force(true)
    }

    private fun loadImpl(dataFileChannel: FileChannel): ByteArray {
        //
        // read header
        //
        bbHeader.clear()
        dataFileChannel.position(0)
        bbHeader.readRemaining(dataFileChannel)
        bbHeader.flip()
        // map calls getInt in list order, so these are the first three big-endian ints of the
        // page.
        val (size,version,headerDigestLength) = listOf(0,1,2).map { bbHeader.getInt() }

        // Recorded before the payload is checked, so the next save continues numbering from this
        // version.
        lastVersion = version
        lastHashLength = headerDigestLength
        bbHeader.get(lastHash, 0, headerDigestLength)

        //
        // read data
        //
        val data = ByteArray(size)
        val bbData = ByteBuffer.wrap(data)
        var remain = size
        dataFileChannel.position(pageSize.toLong())

        while (remain > 0) {
            val read = dataFileChannel.read(bbData)
            // A return of 0 or -1 before all size bytes have arrived means the file is truncated.
            if ( read <= 0 ) {
                throw RuntimeException(String.format("unexpected EOF (read=%d,remain=%d)", size - remain, remain))
            }
            remain -= read
        }

        // An empty payload skips the check; the zeroed page written by restore decodes as size 0
        // with digest length 0, so it loads as an empty array.
        if(size > 0) {
            //
            // dataの復元に成功した場合はdataのSHA-1もチェックしてみる
            //
            val actualDigest = digestFrom(data)
            // SHA-1 yields 20 bytes, so any other stored length marks the header as damaged.
            if (actualDigest.size != lastHashLength) {
                throw RuntimeException("datafile is broken. digest size not match.")
            }

            if (lastHashLength > 0) {
                for( i in 0 until lastHashLength) {
                    if (lastHash[i] != actualDigest[i]) {
                        throw RuntimeException("datafile is broken. digest not match.")
                    }
                }
            }
        }

        lastData = data
        return data
    }

    /**
     * Reads the header from the channel's current position, which is 0 on the newly opened
     * channels that open passes in. It reports problems by returning false rather than by
     * throwing.
     */
    private fun validateFile(fc:FileChannel, name:String) :Boolean {
        try {
            if( fc.size() < pageSize.toLong() ) {
                Log.e(TAG, String.format("%s: too small size: %s", name, fc.size()))
                return false
            }
            bbHeader.clear()
            while( bbHeader.remaining() > 0) {
                // The size check above ensures a full page exists, so this loop ends without
                // needing an EOF check.
                fc.read(bbHeader)
            }
            bbHeader.position(0)
            // The version is ignored here; validity depends only on the size, the digest length
            // and the digest.
            val (dataLength, _, digestLength) = listOf(0,1,2).map { bbHeader.getInt() }
            val digest1 = ByteArray(digestLength)
            bbHeader.get(digest1)
            val data = ByteArray(dataLength)
            val bb = ByteBuffer.wrap(data)
            fc.position(pageSize.toLong())
            while( bb.remaining() > 0) {
                if( fc.read(bb) <= 0) {
                    Log.e(TAG,name + ": data size not match. read=" + bb.position() + " remain=" + bb.remaining())
                    return false
                }
            }
            if( dataLength > 0) {
                val digest2 = digestFrom(data)
                if (digest2.size != digestLength) {
                    Log.e(TAG,name + ": digestLength not match. real=" + digest2.size + ", header=" + digestLength)
                    return false
                }
                if (digestLength > 0) {
                    for (i in 0 until digestLength) {
                        if (digest1[i] != digest2[i]) {
                            Log.e(TAG,name + ": digest data not match.")
                            return false
                        }
                    }
                }
            }
        } catch (t:Throwable) {
            // Any exception, including a negative length from a garbled header, counts as an
            // invalid file.
            t.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Copies the whole file, header page included, and returns the number of bytes copied.
     */
    private fun copyFileChannel(dst:FileChannel, src:FileChannel) :Int {
        val size = src.size().toInt()
        src.position(0)
        dst.position(0)

        val buffer = ByteBuffer.allocate(1024*16)
        var remain = size
        while(remain>0) {
            buffer.clear()
            val read = src.read(buffer)
            if (read <= 0) {
                throw RuntimeException("backup data broken: unexpected EOF")
            }
            buffer.flip()
            // The inner loop drains partial writes, and remain counts bytes written, not bytes
            // read.
            while(buffer.hasRemaining()){
                val written = dst.write(buffer)
                if( written <= 0) {
                    throw RuntimeException("write failed.")
                }
                remain -= written
            }
        }

        // dstがsrcより大きい場合は後ろを切り詰める
        dst.truncate(size.toLong())
        dst.force(true)
        return size
    }

    /**
     * A valid data file is left untouched. The backup is never repaired here; the next save
     * rewrites it.
     */
    private fun restore(dataFileChannel: FileChannel, backupFileChannel: FileChannel) {
        val s1 = dataFile.getName()
        if (!validateFile(dataFileChannel, s1)) {
            val s2 = backupFile.getName()
            if (validateFile(backupFileChannel, s2)) {
                Log.w(TAG, "restore from back-up file..")
                val size = copyFileChannel(dataFileChannel, backupFileChannel)
                Log.w(TAG, "restore data complete. copy " + size + " bytes.")
            } else {
                Log.w(TAG, "initialize data file.")
                // データが存在しない場合未書き込み状態とする
                dataFileChannel.truncate(pageSize.toLong())
                dataFileChannel.position(0)
                val empty = ByteArray(pageSize)
                val bb = ByteBuffer.wrap(empty)
                while( bb.remaining() > 0) {
                    dataFileChannel.write(bb)
                }
                dataFileChannel.force(true)
                Log.w(TAG, "initialize data file complete.")
            }
        }
    }

    /**
     * Opening with "rw" creates missing files. The nested use blocks close the channels and files
     * in reverse order, even when restore or block throws.
     */
    private fun <T> open(block:(dataFileChannel:FileChannel, backupFileChannel:FileChannel)->T) : T =
        RandomAccessFile(dataFile,"rw").use { dataFileRAF-> // データファイル
            dataFileRAF.channel.use { dataFileChannel-> // データファイル
                RandomAccessFile(backupFile,"rw").use { backupFileRAF-> // バックアップファイル
                    backupFileRAF.channel.use { backupFileChannel-> // バックアップファイル
                        restore(dataFileChannel, backupFileChannel)
                        block.invoke(dataFileChannel, backupFileChannel)
                    }
                }
            }
        }

    @Throws(IOException::class)
    fun transaction(proc:TransactionProc) {
        var lastError : Throwable? = null
        runAndJoin("transaction") {
            // This is the same lock that load and delete take.
            synchronized(this) {
                try {
                    open { dataFileChannel, backupFileChannel ->
                        val data: ByteArray? = lastData
                                ?: try {
                                    loadImpl(dataFileChannel)
                                } catch (ex: FileNotFoundException) {
                                    null
                                }
                        // update gets null only after a FileNotFoundException; a reset file yields
                        // an empty array instead.
                        val nextData = proc.update(data)
                        saveImpl(nextData, dataFileChannel, backupFileChannel)
                    }
                } catch (t: Throwable) {
                    lastError = t
                }
            }
        }
        // The worker's failure is rethrown on the caller's thread, wrapped as the cause.
        lastError?.let { throw IOException("transaction failed.", it) }
    }

    @Throws(IOException::class)
    fun load() :ByteArray =
        try {
            // Always reads the file rather than the cache, and loadImpl then refreshes lastData.
            runAndJoin("load") {
                synchronized(this) {
                    open { dataFileChannel, _ ->
                        loadImpl(dataFileChannel)
                    }
                }
            }
        } catch(t:Throwable) {
            throw IOException("load failed.", t)
        }

    /**
     * Runs on the calling thread. lastData and lastVersion are not reset, so a later transaction
     * on this instance still starts from the cached bytes.
     */
    fun delete() {
        synchronized(this) {
            dataFile.delete()
            backupFile.delete()
        }
    }

    /**
     * Receives the previous bytes, or null, and returns the bytes to store next.
     */
    interface TransactionProc {
        fun update(old:ByteArray?):ByteArray
    }

    companion object {
        private const val DEBUG = false
        private const val TAG = "TransactionalFileAccess"
        /**
         * Size of the header region and the file offset where the payload starts.
         */
        private const val pageSize = 4096
        private const val digestType = "SHA-1"

        private fun digestFrom(data:ByteArray) :ByteArray {
            try {
                val md = MessageDigest.getInstance(digestType)
                md.update(data)
                return md.digest()
            } catch (e: NoSuchAlgorithmException) {
                // Wraps the checked exception so callers need not declare it.
                throw RuntimeException(e)
            }
        }

        /**
         * Runs proc on a new thread and blocks the caller until that thread ends, logging a
         * warning about every 5 seconds; the result or the exception is handed back on the
         * caller's thread.
         */
        private fun <T> runAndJoin(label:String, proc:()->T) : T {
            val startTime = SystemClock.elapsedRealtime()
            var t: Result<T>? = null
            thread(start = true) {
                t = runCatching { proc() }
            }.let { th ->
                var lastTime = SystemClock.elapsedRealtime()
                while (th.isAlive) {
                    val time = SystemClock.elapsedRealtime()
                    if (time - lastTime >= 5000) {
                        lastTime = time
                        val elapsed = time - startTime
                        Log.w(TAG, "${elapsed}ms. waiting $label")
                    }
                    try {
                        // Joins in 333 ms slices so the log timer can be checked. Interrupts are
                        // swallowed, so the caller keeps waiting until the worker finishes.
                        th.join(333)
                    } catch (ex: InterruptedException) {
                    }
                }
            }

            // The worker sets t before it exits, and join makes that write visible here.
            return t!!.getOrThrow()
        }
    }
}
