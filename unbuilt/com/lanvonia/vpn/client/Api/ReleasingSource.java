// Holds the library members of com.lanvonia.vpn.client.Api.ReleasingSource moved out of the build (R8-merged library code).
// Not compiled; the lines are kept verbatim, in their original order, for reference.

// mode 1 constructor (Retrofit ExceptionCatchingResponseBody, vd.v_2)
	public ReleasingSource(vd.v_2 requestBody, rd.j_2 responseBody) {
		super(responseBody);
		mode = 1;
		owner = requestBody;
	}

// close(): mode 1 branch
			default -> super.close();

// d(): mode 1 branch (records read failure on vd.v_2)
			default -> {
				try {
					return super.d(sink, byteCount);
				} catch (Exception exception) {
					// Stores the read failure on the request body object, then rethrows it.
					if (exception instanceof IOException) ((vd.v_2) owner).o = (IOException) exception;
					throw rethrow(exception);
				}
			}

// The imports and the class declaration that named the library roles above; the declaration in the
// build now names only the app's own roles.
public final class ReleasingSource extends rd.p_2 {
