// Holds the library members of com.lanvonia.vpn.client.Api.ReleasingSource moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// mode 1 constructor (Retrofit's OkHttpCall.ExceptionCatchingResponseBody)
	public ReleasingSource(OkHttpCall.ExceptionCatchingResponseBody requestBody, Source responseBody) {
		super(responseBody);
		mode = 1;
		owner = requestBody;
	}

// close(): mode 1 branch
			default -> super.close();

// read(): mode 1 branch (records read failure on the ExceptionCatchingResponseBody)
			default -> {
				try {
					return super.read(sink, byteCount);
				} catch (Exception exception) {
					// Stores the read failure on the request body object, then rethrows it.
					if (exception instanceof IOException) ((OkHttpCall.ExceptionCatchingResponseBody) owner).thrownException = (IOException) exception;
					throw rethrow(exception);
				}
			}

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
public final class ReleasingSource extends ForwardingSource {
