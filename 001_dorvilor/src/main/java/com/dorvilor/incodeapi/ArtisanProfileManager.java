package com.dorvilor.incodeapi;

import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.services.IArtisanService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * <p>
 * This class can be optionally used to help set/register user profile values. Operations made before an Artisan
 * service is set are queued and run once it is available.
 * </p>
 * 
 */
public class ArtisanProfileManager
{

	/**
	 * Gender values are sent as their lowercase strings, except NA.
	 */
	public enum Gender
	{
		Male("male"), Female("female"), NA("NA");

		private String	string;

		Gender(final String string)
		{
			this.string = string;
		}

		@Override
		public final String toString()
		{
			return this.string;
		}
	}

	public enum QueueOperationType
	{
		REGISTER, SET, CLEAR, CLEAR_VARIABLE
	}

	/**
	 * Null until setArtisanService gives a service; while unset, all operations are queued.
	 */
	private IArtisanService	service;

	/**
	 * Inner class so execute can call the enclosing manager's methods when the queue is replayed.
	 */
	public class QueuedUserVariableOperation
	{
		private QueueOperationType	operationType;

		private String				variable;
		private String				value;
		private VariableType		type;
		private VariableSource		source;

		public QueuedUserVariableOperation(final QueueOperationType operation, final String variable,
				final String value, final VariableType type, final VariableSource source)
		{
			this.operationType = operation;
			this.variable = variable;
			this.value = value;
			this.type = type;
			this.source = source;
		}

		public QueueOperationType getOperation()
		{
			return this.operationType;
		}

		public String getVariable()
		{
			return this.variable;
		}

		public String getValue()
		{
			return this.value;
		}

		public VariableType getType()
		{
			return this.type;
		}

		public VariableSource getSource()
		{
			return this.source;
		}

		public void execute()
		{
			if (QueueOperationType.REGISTER.equals(this.operationType))
			{
				registerUserVariable(this.variable, this.value, this.type, this.source);
			}
			else if (QueueOperationType.SET.equals(this.operationType))
			{
				setUserVariable(this.variable, this.value, this.type, this.source);
			}
			else if (QueueOperationType.CLEAR.equals(this.operationType))
			{
				// CLEAR ignores its stored fields, which are all null.
				clearAllUserVariables();
			}
			else if (QueueOperationType.CLEAR_VARIABLE.equals(this.operationType))
			{
				clearUserVariable(this.variable);
			}
		}
	}

	/**
	 * Operations recorded in call order before a service is available; replay keeps that order.
	 */
	private List<QueuedUserVariableOperation>	profileSetupQueue	= new ArrayList<QueuedUserVariableOperation>();
	private boolean								initialized			= false;

	private ArtisanProfileManager()
	{
	}

	/*
	 * Initialization-on-demand holder for the singleton instance.
	 */
	private static class ArtisanProfileManagerInstanceHolder
	{
		private static final ArtisanProfileManager	SHARED_INSTANCE;
		static
		{

			SHARED_INSTANCE = new ArtisanProfileManager();
		}
	}

	/**
	 * Returns the shared instance
	 */
	public static ArtisanProfileManager getInstance()
	{
		return ArtisanProfileManagerInstanceHolder.SHARED_INSTANCE;
	}

	public void setArtisanService(final IArtisanService service)
	{
		this.service = service;
		// Passing null marks the manager uninitialized, so later operations queue again.
		this.initialized = false;
		if (service != null)
		{
			// Must be set before replay: each operation then goes straight to the service instead
			// of being appended to the list being iterated.
			this.initialized = true;
			for (final QueuedUserVariableOperation op : this.profileSetupQueue)
			{
				op.execute();
			}

			// Replaced after the loop rather than during it, so the iteration never sees the list
			// change.
			this.profileSetupQueue = new ArrayList<QueuedUserVariableOperation>();
		}
	}

	/**
	 * This is a convenience function to set a user id that all devices of a particular user have
	 * 
	 * @param userId :
	 *            A server-supplied user id
	 *            </p>
	 */
	public static void setSharedUserId(final String userId)
	{
		getInstance().registerUserVariable("sharedUserId", userId, VariableType.STRING, VariableSource.CUSTOM);
	}

	private void registerUserVariable(final String var, final String value, final VariableType type,
			final VariableSource source)
	{
		// The same queue-or-forward choice is made for SET and CLEAR.
		if (this.initialized)
		{
			this.service.getUserProfileManager().registerVariable(var, value, type, source);
		}
		else
		{
			this.profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.REGISTER, var, value,
					type, source));
		}
	}

	/**
	 * This is a convenience function to set the age parameter
	 * 
	 * @param age
	 *            : new value
	 *            </p>
	 */
	public static void setUserAge(final Integer age)
	{
		// A null age throws here; the value is sent as the integer's string with a FLOAT type,
		// e.g. 42 becomes "42".
		getInstance().registerUserVariable("age", age.toString(), VariableType.FLOAT, VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to set the address parameter
	 * 
	 * @param address
	 *            : new value
	 *            </p>
	 */
	public static void setUserAddress(final String address)
	{
		getInstance().registerUserVariable("address", address, VariableType.STRING, VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to set the gender parameter
	 * 
	 * @param gender
	 *            : new value
	 *            </p>
	 */
	public static void setGender(final Gender gender)
	{
		// A null gender throws here.
		getInstance().registerUserVariable("gender", gender.toString(), VariableType.STRING, VariableSource.CUSTOM);
	}

	/*
	 * Convenience functions for the standard profile variables. Each registers the variable under
	 * its fixed name if needed and sets the new value; dates are sent as DATETIME, opt-out flags as
	 * the strings "true" or "false".
	 */
	public static void setUserPrefix(final String prefix)
	{
		getInstance().registerUserVariable("prefix", prefix, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserFirstName(final String firstName)
	{
		getInstance().registerUserVariable("firstName", firstName, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserMiddleName(final String middleName)
	{
		getInstance().registerUserVariable("middleName", middleName, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserLastName(final String lastName)
	{
		getInstance().registerUserVariable("lastName", lastName, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserSuffix(final String suffix)
	{
		getInstance().registerUserVariable("suffix", suffix, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserEmail(final String email)
	{
		getInstance().registerUserVariable("email", email, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserPhoneNumber(final String phoneNumber)
	{
		getInstance().registerUserVariable("phoneNumber", phoneNumber, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserCompany(final String company)
	{
		getInstance().registerUserVariable("company", company, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserFirstSeen(final Date firstSeen)
	{
		getInstance().registerUserVariable("firstSeen", getInstance().dateToString(firstSeen), VariableType.DATETIME,
				VariableSource.CUSTOM);
	}

	public static void setUserSignUpDate(final Date signUpDate)
	{
		getInstance().registerUserVariable("signUpDate", getInstance().dateToString(signUpDate), VariableType.DATETIME,
				VariableSource.CUSTOM);
	}

	public static void setUserTwitterName(final String twitterName)
	{
		getInstance().registerUserVariable("twitterName", twitterName, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserFacebook(final String facebook)
	{
		getInstance().registerUserVariable("facebook", facebook, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserUrl(final String url)
	{
		getInstance().registerUserVariable("url", url, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setOptedOutOfPush(final boolean optedOut)
	{
		getInstance().registerUserVariable("optedOutOfPush", String.valueOf(optedOut), VariableType.STRING,
				VariableSource.CUSTOM);
	}

	public static void setOptedOutOfText(final boolean optedOut)
	{
		getInstance().registerUserVariable("optedOutOfText", String.valueOf(optedOut), VariableType.STRING,
				VariableSource.CUSTOM);
	}

	public static void setOptedOutOfEmail(final boolean optedOut)
	{
		getInstance().registerUserVariable("optedOutOfEmail", String.valueOf(optedOut), VariableType.STRING,
				VariableSource.CUSTOM);
	}

	public static void setUserStreetAddress(final String streetAddress)
	{
		getInstance().registerUserVariable("streetAddress", streetAddress, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserStreetAddress2(final String streetAddress2)
	{
		getInstance().registerUserVariable("streetAddress2", streetAddress2, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserCity(final String city)
	{
		getInstance().registerUserVariable("city", city, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserStateProvince(final String stateProvince)
	{
		getInstance().registerUserVariable("stateProvince", stateProvince, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserCountry(final String country)
	{
		getInstance().registerUserVariable("country", country, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserPostalCode(final String postalCode)
	{
		getInstance().registerUserVariable("postalCode", postalCode, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserReferralSource(final String referralSource)
	{
		getInstance().registerUserVariable("referralSource", referralSource, VariableType.STRING, VariableSource.CUSTOM);
	}

	public static void setUserAvatarURL(final String avatarUrl)
	{
		getInstance().registerUserVariable("avatarUrl", avatarUrl, VariableType.STRING, VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to register an empty variable
	 */
	public static void registerString(final String var)
	{
		getInstance()._registerString(var, null);
	}

	/**
	 * This is a convenience function to register an empty variable
	 */
	public static void registerNumber(final String var)
	{
		getInstance()._registerNumber(var, null);
	}

	/**
	 * This is a convenience function to register an empty variable
	 */
	public static void registerDateTime(final String var)
	{
		getInstance()._registerDateTime(var, null);
	}

	/**
	 * This is a convenience function to register an empty variable
	 */
	public static void registerLocation(final String var)
	{
		getInstance()._registerLocation(var, null);
	}

	/**
	 * This is a convenience function to register a variable with initial default value.
	 * 
	 * @param var : variable's name
	 * @param value : defult value
	 */
	public static void registerString(final String var, final String value)
	{
		getInstance()._registerString(var, value);
	}

	private void _registerString(final String var, final String value)
	{
		// Caller-supplied names are stripped of special characters; the fixed names used by the
		// setters above are not.
		registerUserVariable(stripSpecialCharacters(var), value, VariableType.STRING, VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to register a variable with initial default value
	 * 
	 * @param var : variable's name
	 * @param value : default value
	 */
	public static void registerNumber(final String var, final Number value)
	{
		getInstance()._registerNumber(var, value);
	}

	private void _registerNumber(final String var, final Number value)
	{
		registerUserVariable(stripSpecialCharacters(var), value == null ? null : value.toString(), VariableType.FLOAT,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to register a variable with initial default value.
	 * 
	 * @param var : variable's name
	 * @param value : defult value
	 */
	public static void registerDateTime(final String var, final Date value)
	{
		getInstance()._registerDateTime(var, value);
	}

	private void _registerDateTime(final String var, final Date value)
	{
		registerUserVariable(stripSpecialCharacters(var), dateToString(value), VariableType.DATETIME,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to register a variable with initial default value.
	 * 
	 * @param var : variable's name
	 * @param value : ArtisanLocationValue default value
	 */
	public static void registerLocation(final String var, final ArtisanLocationValue value)
	{
		getInstance()._registerLocation(var, value);
	}

	private void _registerLocation(final String var, final ArtisanLocationValue value)
	{
		registerUserVariable(stripSpecialCharacters(var), createLocationString(value), VariableType.GEOLOCATION,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to set the value of a variable
	 * 
	 * @param var :
	 *            variable name
	 *            </p>
	 */
	public static void setStringValue(final String var, final String value)
	{
		getInstance()._setStringValue(var, value);
	}

	private void _setStringValue(final String var, final String value)
	{
		setUserVariable(stripSpecialCharacters(var), value, VariableType.STRING, VariableSource.CUSTOM);
	}

	private void setUserVariable(final String var, final String value, final VariableType type,
			final VariableSource source)
	{
		if (this.initialized)
		{
			this.service.getUserProfileManager().setVariable(var, value, type, source);
		}
		else
		{
			this.profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.SET, var, value,
					type, source));
		}
	}

	/**
	 * This is a convenience function to set the value of a variable
	 * 
	 * @param var :
	 *            variable name
	 *            </p>
	 */
	public static void setNumberValue(final String var, final Number value)
	{
		getInstance()._setNumberValue(var, value);
	}

	private void _setNumberValue(final String var, final Number value)
	{

		// A null number is passed on as null rather than as the string "null".
		setUserVariable(stripSpecialCharacters(var), value == null ? null : value.toString(), VariableType.FLOAT,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to set the value of a variable
	 * 
	 * @param var :
	 *            variable name
	 *            </p>
	 */
	public static void setDateTimeValue(final String var, final Date value)
	{
		getInstance()._setDateTimeValue(var, value);
	}

	private void _setDateTimeValue(final String var, final Date value)
	{
		setUserVariable(stripSpecialCharacters(var), dateToString(value), VariableType.DATETIME,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to set the value of a variable
	 * 
	 * @param var :
	 *            variable name
	 *            </p>
	 */
	public static void setLocationValue(final String var, final ArtisanLocationValue value)
	{
		getInstance()._setLocationValue(var, value);
	}

	private void _setLocationValue(final String var, final ArtisanLocationValue value)
	{
		setUserVariable(stripSpecialCharacters(var), createLocationString(value), VariableType.GEOLOCATION,
				VariableSource.CUSTOM);
	}

	/**
	 * This is a convenience function to clear all profile variables
	 */
	public static void clearProfile()
	{
		getInstance().clearAllUserVariables();
	}

	private void clearAllUserVariables()
	{
		if (this.initialized)
		{
			this.service.getUserProfileManager().clearValues();
		}
		else
		{
			this.profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.CLEAR, null, null, null,
					null));
		}
	}

	/**
	 * This is a convenience function to clear the value of one profile variable
	 */
	public static void clearVariableValue(final String var)
	{
		getInstance().clearUserVariable(getInstance().stripSpecialCharacters(var));
	}

	private void clearUserVariable(final String var)
	{
		if (this.initialized)
		{
			this.service.getUserProfileManager().clearVariable(var);
		}
		else
		{
			this.profileSetupQueue.add(new QueuedUserVariableOperation(QueueOperationType.CLEAR_VARIABLE, var, null,
					null, null));
		}
	}

	protected String createLocationString(final ArtisanLocationValue value)
	{
		// No location maps to a null value.
		if (value == null)
		{
			return null;
		}

		final StringBuffer locationString = new StringBuffer();

		// Longitude comes first, e.g. longitude -122.4 and latitude 37.7 give "-122.4,37.7".
		locationString.append(value.getLongitude());
		locationString.append(",");
		locationString.append(value.getLatitude());

		return locationString.toString();
	}

	protected String stripSpecialCharacters(final String s)
	{
		if (s == null)
		{
			return null;
		}

		// Only ASCII letters, digits, underscore and hyphen survive; e.g. "my var!" becomes
		// "myvar", and a name made only of other characters becomes empty.
		final String validCharacters = "_-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01123456789";

		final StringBuffer buffer = new StringBuffer(s.length());

		for (final char c : s.toCharArray())
		{
			if (validCharacters.indexOf(c) >= 0)
			{
				buffer.append(c);
			}
		}

		return buffer.toString();
	}

	protected String dateToString(final Date d)
	{
		// A null date maps to a null value.
		if (d == null)
		{
			return null;
		}

		// Formats in UTC, then rewrites the zone part below.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String result = sdf.format(d);
		// When the zone renders as GMT+00:00, cuts the last 9 characters and re-appends the last 6:
		// "...T03:04:05GMT+00:00" becomes "...T03:04:05+00:00".
		if (result.endsWith("GMT+00:00"))
		{
			result = result.substring(0, result.length() - 9)
					+ result.substring(result.length() - 6, result.length());
		}
		// A zone rendered as UTC is replaced with +00:00.
		return result.replaceAll("UTC", "+00:00");
	}

	protected List<QueuedUserVariableOperation> getProfileSetupQueue()
	{
		// Returns a copy so callers cannot change the pending queue.
		return new ArrayList<QueuedUserVariableOperation>(this.profileSetupQueue);
	}
}
