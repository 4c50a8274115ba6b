/*
 * JNI side of the tunnels: LZO1X (Debian's liblzo2) over direct buffers for ssl/LocalPacketEncoder
 * and ssl/RemotePacketDecoder, the plain tunnel's frames for BitVPN (marker 0x60, big-endian
 * compressed length, LZO1X payload of length-prefixed IP packets), and O_NONBLOCK clearing.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <jni.h>
#include <lzo/lzo1x.h>

#define FRAME_MARKER 0x60

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return lzo_init() == LZO_E_OK ? JNI_VERSION_1_6 : JNI_ERR;
}

static unsigned int be32(const unsigned char *p) {
    return (unsigned int) p[0] << 24 | (unsigned int) p[1] << 16 | (unsigned int) p[2] << 8 | p[3];
}

/* Compresses len bytes from the start of in to the start of out; the compressed size, or -1. */
static jint pack(JNIEnv *env, jobject in, jint len, jobject out) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, in);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, out);
    lzo_uint cap = (lzo_uint) (*env)->GetDirectBufferCapacity(env, out), bound, n = 0;
    unsigned char *tmp = NULL;
    void *wrk;
    int rc;

    if (src == NULL || dst == NULL || len < 0 || len > (*env)->GetDirectBufferCapacity(env, in)) return -1;
    bound = len + len / 16 + 64 + 3;
    if (cap < bound && (tmp = malloc(bound)) == NULL) return -1;
    if ((wrk = malloc(LZO1X_1_MEM_COMPRESS)) == NULL) {
        free(tmp);
        return -1;
    }
    rc = lzo1x_1_compress(src, len, tmp ? tmp : dst, &n, wrk);
    free(wrk);
    if (tmp != NULL) {
        if (rc == LZO_E_OK && n <= cap) memcpy(dst, tmp, n);
        else rc = LZO_E_OUTPUT_OVERRUN;
        free(tmp);
    }
    return rc == LZO_E_OK ? (jint) n : -1;
}

JNIEXPORT jint JNICALL Java_com_seldetec_vpn_seldetec_ssl_LocalPacketEncoder_compress(
        JNIEnv *env, jobject self, jobject in, jint len, jobject out) {
    return pack(env, in, len, out);
}

/* Decompresses len bytes from the start of in to the start of out: the size written, or < 0. */
JNIEXPORT jint JNICALL Java_com_seldetec_vpn_seldetec_ssl_RemotePacketDecoder_decompress(
        JNIEnv *env, jobject self, jobject in, jint len, jobject out) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, in);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, out);
    lzo_uint n = (lzo_uint) (*env)->GetDirectBufferCapacity(env, out);
    int rc;

    if (src == NULL || dst == NULL || len < 0 || len > (*env)->GetDirectBufferCapacity(env, in)) return -1;
    rc = lzo1x_decompress_safe(src, len, dst, &n, NULL);
    return rc == LZO_E_OK ? (jint) n : rc; /* LZO's errors are negative */
}

/* Compresses into out and leaves it flipped: position 0, limit the compressed size. */
JNIEXPORT jobject JNICALL Java_com_seldetec_vpn_seldetec_BitVPN_compressPackets(
        JNIEnv *env, jobject self, jobject in, jint len, jobject out) {
    jint n = pack(env, in, len, out);
    jclass buffer = (*env)->FindClass(env, "java/nio/Buffer");

    if (buffer == NULL) return NULL;
    if (n < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/nio/BufferOverflowException"), NULL);
        return NULL;
    }
    (*env)->CallObjectMethod(env, out, (*env)->GetMethodID(env, buffer, "clear", "()Ljava/nio/Buffer;"));
    (*env)->CallObjectMethod(env, out, (*env)->GetMethodID(env, buffer, "limit", "(I)Ljava/nio/Buffer;"), n);
    return out;
}

static void write_all(int fd, const unsigned char *p, unsigned int n) {
    ssize_t w;

    while (n > 0) {
        w = write(fd, p, n);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return; /* the tun refused it: the packet is dropped, as a network would */
        p += w;
        n -= (unsigned int) w;
    }
}

/*
 * Writes each IP packet of the whole frames at the start of in to fd and sets packet.numUsed to
 * the bytes they took, so a partial frame stays for the next read. A frame that can never be
 * whole in this buffer, or is not LZO, is refused: numUsed is then past len, and the caller drops
 * the buffer.
 */
JNIEXPORT void JNICALL Java_com_seldetec_vpn_seldetec_BitVPN_decompressPackets(
        JNIEnv *env, jobject self, jobject in, jint len, jobject packet, jint fd, jobject list) {
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, in);
    jlong cap = (*env)->GetDirectBufferCapacity(env, in);
    jfieldID used = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, packet), "numUsed", "I");
    unsigned char *buf = malloc(65536 + 4);
    jint off = 0;
    unsigned int clen, n;
    lzo_uint dlen, q;

    if (used == NULL) {
        free(buf);
        return;
    }
    if (src == NULL || buf == NULL || len < 0 || len > cap) {
        off = len + 1;
        goto done;
    }
    while (len - off >= 5) {
        clen = be32(src + off + 1);
        if (src[off] != FRAME_MARKER || clen == 0 || clen > cap - 5) goto refuse;
        if (clen > (unsigned int) (len - off - 5)) break;
        dlen = 65536 + 4;
        if (lzo1x_decompress_safe(src + off + 5, clen, buf, &dlen, NULL) != LZO_E_OK || dlen == 0) goto refuse;
        for (q = 0; q < dlen; q += 4 + n) {
            if (dlen - q < 4 || (n = be32(buf + q)) > dlen - q - 4) goto refuse;
            write_all(fd, buf + q + 4, n);
        }
        off += 5 + (jint) clen;
    }
    goto done;
refuse:
    off = len + 1;
done:
    free(buf);
    (*env)->SetIntField(env, packet, used, off);
}

static void clear_nonblock(int fd) {
    int flags = fcntl(fd, F_GETFL);

    if (flags != -1) fcntl(fd, F_SETFL, flags & ~O_NONBLOCK);
}

JNIEXPORT void JNICALL Java_com_seldetec_vpn_seldetec_BitVPN_makeFdBlocking(JNIEnv *env, jobject self, jint fd) {
    clear_nonblock(fd);
}

JNIEXPORT void JNICALL Java_com_seldetec_vpn_seldetec_BitVPNSSL_makeFdBlocking(JNIEnv *env, jobject self, jint fd) {
    clear_nonblock(fd);
}
