/*
 * Exposes an HTTP codec's buffered input as a response-body data source and finishes the body
 * once, moving the codec from state 5 to 6. The constructor wraps the upstream source's timeout in
 * a forwarding timeout. completeResponseBody detaches and clears that timeout, then passes any
 * trailers to the client's cookie store. Reads go straight to the codec's buffered source.
 */
package unnamed;

import java.io.IOException;

public abstract class BufferedSourceWrapper implements DataSource {

   public boolean closed;
   public final HttpStreamCodec source$delegate;
   public final RequestUrl source;
   public final DelegatingTimeout timeout;

   public BufferedSourceWrapper(HttpStreamCodec codec, RequestUrl url) {
      this.source$delegate = codec;
      this.source = url;
      this.timeout = new DelegatingTimeout(((BufferedDataSource)this.source$delegate.input.source).upstream.timeout());
   }

   public final void completeResponseBody(HeaderList trailers) {
      HttpStreamCodec codec = this.source$delegate;
      // A codec already at state 6 returns at once, so repeated completion does nothing; any state
      // other than 5 or 6 throws.
      if (codec.state != 6) {
         if (codec.state != 5) {
            String prefix = "state: ";
            throw new IllegalStateException(prefix + ((int)codec.state));
         } else {
            // Detach the timeout from its delegate before clearing it.
            DelegatingTimeout forwarding = this.timeout;
            IoTimeout delegate = forwarding.delegate;
            forwarding.delegate = IoTimeout.NONE;
            delegate.clearDeadline();
            delegate.clearTimeout();
            codec.state = 6;
            // Trailers reach the cookie store only when there is at least one, a client is set and
            // that client has a cookie store.
            if (trailers.size() > 0) {
               HttpClientConfig client = codec.client;
               if (client != null) {
                  CookieStore cookieStore = client.cookieStore;
                  if (cookieStore != null) {
                     HeaderUtil.receiveHeaders(cookieStore, this.source, trailers);
                  }
               }
            }
         }
      }
   }

   @Override
   public final IoTimeout timeout() {
      return this.timeout;
   }

   @Override
   public long read(long byteCount, DataBuffer source) {
      try {
         HttpStreamCodec codec = this.source$delegate;

         return ((BufferedDataSource)codec.input.source).read(byteCount, source);
      } catch (Exception e) {
         if (e instanceof IOException) {
            this.source$delegate.carrier.noNewExchanges();
            // An I/O failure stops new exchanges on the carrier and completes the body before the
            // rethrow; other exceptions pass through untouched.
            completeResponseBody(HttpStreamCodec.TRUNCATED_TRAILERS);
         }
         throw e;
      }
   }
}
