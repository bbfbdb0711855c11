/*
 * Holds the base URL, serial number and remote id read from a device description, and carries them
 * between Android components as a Parcelable. parse() runs a SAX pass whose handler fills a fresh
 * instance field by field, and a missing element leaves its field null. equals() and hashCode()
 * cover all three fields, which lets the discovery thread's HashSet drop repeats.
 */
package com.solnenix.jalvazo.upnp;

import util.Logger;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * UPnP device as part of the discovering procedure.
 */
public final class UPNPDevice implements Parcelable {

	/**
	 * Android rebuilds instances through this creator, reading fields in the order writeToParcel
	 * wrote them.
	 */
	public static final Parcelable.Creator<UPNPDevice> CREATOR = new Parcelable.Creator<UPNPDevice>() {

		@Override
		public UPNPDevice createFromParcel(Parcel source) {
			return new UPNPDevice(source);
		}

		@Override
		public UPNPDevice[] newArray(int size) {
			return new UPNPDevice[size];
		}
	};

	// -------------------------------------------------------------------------------------------

	URL mUrlBase;
	String mSerialNumber;
	String mRemoteId;


	UPNPDevice() {}

	static UPNPDevice parse(InputStream stream) throws IOException, SAXException {
		final DeviceXmlHandler handler = new DeviceXmlHandler();
		Xml.parse(stream, Xml.Encoding.UTF_8, handler);
		// Never null: the handler creates its device up front, even when no expected element
		// appears.
		return handler.device;
	}

	// -------------------------------------------------------------------------------------------

	/**
	 * @return Remote Id or null.
	 */
	public String getRemoteId() {
		return mRemoteId;
	}

	/**
	 * @return Serial number of the device.
	 */
	public String getSerialNumber() {
		return mSerialNumber;
	}

	/**
	 * @return Base URL of the device.
	 */
	public URL getUrlBase() {
		return mUrlBase;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final UPNPDevice that = (UPNPDevice) o;

		// Two null fields count as equal, so two descriptions that yield no data are treated as
		// duplicates.
		if (mUrlBase != null ? !mUrlBase.equals(that.mUrlBase) : that.mUrlBase != null) return false;
		if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
			return false;
		return mRemoteId != null ? mRemoteId.equals(that.mRemoteId) : that.mRemoteId == null;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals() compares with the usual multiplier of 31, which
		// keeps the two consistent.
		int result = mUrlBase != null ? mUrlBase.hashCode() : 0;
		result = 31 * result + (mSerialNumber != null ? mSerialNumber.hashCode() : 0);
		result = 31 * result + (mRemoteId != null ? mRemoteId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "UPNPDevice{" +
		       "mUrlBase=" + mUrlBase +
		       ", mSerialNumber='" + mSerialNumber + '\'' +
		       ", mRemoteId='" + mRemoteId + '\'' +
		       '}';
	}

	// -------------------------------------------------------------------------------------------
	// Parcelable implementation
	// -------------------------------------------------------------------------------------------

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor; the URL goes through Java
		// serialization.
		dest.writeSerializable(mUrlBase);
		dest.writeString(mSerialNumber);
		dest.writeString(mRemoteId);
	}

	UPNPDevice(Parcel in) {
		mUrlBase = (URL) in.readSerializable();
		mSerialNumber = in.readString();
		mRemoteId = in.readString();
	}


	private static final class DeviceXmlHandler extends DefaultHandler {

		final UPNPDevice device = new UPNPDevice();
		/**
		 * Holds the text since the last end tag and is cleared after each one. For a serialNumber
		 * element holding " ABC " inside a device, it collects the whitespace before the tag plus
		 * " ABC ", and trim() yields "ABC".
		 */
		private final StringBuilder text = new StringBuilder();
		private boolean inUrlBase;
		private boolean inDevice;
		private boolean inSerialNumber;
		private boolean inServerId;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			switch (qName) {
				case "device":
					// The first closing device tag turns tracking off, so a serialNumber or
					// serverId after it is ignored.
					if (inDevice) {
						inDevice = false;
					}
					break;
				case "serialNumber":
					if (inDevice && inSerialNumber) {
						inSerialNumber = false;
						// A later match inside a device overwrites an earlier one.
						device.mSerialNumber = text.toString().trim();
					}
					break;
				case "URLBase":
					if (inUrlBase) {
						inUrlBase = false;
						final String s = text.toString().trim();
						try {
							device.mUrlBase = new URL(s);
						} catch (MalformedURLException e) {
							Logger.log("UPNPDevice", "Malformed url: " + s);
							// Rethrowing aborts the whole parse, so a bad URLBase means no device
							// is returned.
							throw new SAXException(e);
						}
					}
					break;
				case "serverId":
					if (inDevice && inServerId) {
						inServerId = false;
						final String s = text.toString().trim();
						try {
							// The id is kept as the trimmed text.
							device.mRemoteId = s;
						} catch (NumberFormatException e) {
							Logger.log("UPNPDevice", "RemoteId for device is not in Long format: " + s);
						}
					}
					break;
			}
			text.delete(0, text.length());
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			switch (qName) {
				// URLBase is recorded anywhere in the document, unlike the two fields that need an
				// open device element.
				case "URLBase":
					inUrlBase = true;
					break;
				case "device":
					inDevice = true;
					break;
				case "serialNumber":
					if (inDevice) {
						inSerialNumber = true;
					}
					break;
				case "serverId":
					if (inDevice) {
						inServerId = true;
					}
					break;
			}
		}
	}
}
