package privodor.util;

import java.text.DecimalFormat;

/**
 * This class contains some commonly used value configurations.
 */
public final class CommonFormats {

	public static final String NL = System.getProperty("line.separator");
    
	/**
	 * DecimalFormat is not thread-safe, so these shared instances must not be used from several
	 * threads at once.
	 */
	public static final DecimalFormat dFormatter = new DecimalFormat("#0.000000000");
	public static final DecimalFormat shortDecimal= new DecimalFormat("#0.00");
	
	private CommonFormats()
	{
		
	}
	
}
