/*
 * Creates request bodies only for the application/x-www-form-urlencoded content type, which
 * getContentType also reports.
 */
package app.form;

/**
 * A factory for creating FormBody objects.
 */
public class FormBodyFactory implements BodyFactory {

	/**
	 * Instantiates a new form body factory.
	 */
	public FormBodyFactory() {
	}

	@Override
	public String getContentType() {
		return "application/x-www-form-urlencoded";
	}

	@Override
	public DriveFileList createBody(String contentType) {
		// Null and empty values both raise NullPointerException. The match is exact and
		// case-sensitive, so a value with a charset parameter gets IllegalArgumentException.
		if (contentType == null) {
			throw new NullPointerException("parameter contentType cannot be null");
		}
		if (contentType.isEmpty()) {
			throw new NullPointerException("contentType cannot be empty");
		}
		if (!contentType.equals("application/x-www-form-urlencoded")) {
			throw new IllegalArgumentException("expected a application/x-www-form-urlencoded content type");
		}
		return new FormRequestBody();
	}

}
