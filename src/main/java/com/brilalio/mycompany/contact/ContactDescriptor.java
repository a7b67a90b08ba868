/*
 * Holds a company's contact details, read from an XML element: map coordinates, phone, mail and
 * postal address. The constructor hands the element to the parent first and then reads its own
 * fields from the map/coordinate and contact/overlay children. Values absent from the XML stay
 * null, and the coordinates stay 0.0.
 */
package com.brilalio.mycompany.contact;

import com.brilalio.mycompany.model.ColorSpec;
import com.brilalio.mycompany.model.Company;
import com.brilalio.mycompany.model.ExtendedDescriptor;

import org.jdom2.Element;

public class ContactDescriptor extends ExtendedDescriptor
{
	private static final long serialVersionUID = -1764431850010611665L;
	
	protected double latitude, longitude;
	protected String phone, mail;
	protected String addressCity, addressCountry, addressNumber, addressStreet, addressZip;
	
	public double getLatitude() {return latitude;}
	public double getLongitude() {return longitude;}
	
	public String getPhone() {return phone;}
	public String getMail() {return mail;}
	
	public String getAddressCity() {return addressCity;}
	public String getAddressCountry() {return addressCountry;}
	public String getAddressNumber() {return addressNumber;}
	public String getAddressStreet(){return addressStreet;}
	public String getAddressZip() {return addressZip;}
	
	
	public ContactDescriptor(Company company, Element xmlElement)
	{
		super(company, xmlElement);
		parseData(xmlElement);
	}
	
	@Override
	protected String parseTitle(Element xmlElement)
	{
		// The title is read from contact/overlay/title, the same overlay that parseData reads.
		return xmlElement.getChild("contact").getChild("overlay").getChildText("title");
	}
	
	@Override
	protected ColorSpec getOwnBackgroundColorSpec()
	{
		return null;
	}
	
	protected void parseData(Element xmlElement)
	{
		Element coordinate = xmlElement.getChild("map").getChild("coordinate");
		String longiStr = coordinate.getChildTextTrim("longitude");
		// Empty coordinate text leaves the field at its default 0.0 instead of reaching
		// Double.valueOf.
		if(!longiStr.isEmpty())
			longitude = Double.valueOf(longiStr);
		String latiStr = coordinate.getChildTextTrim("latitude");
		if(!latiStr.isEmpty())
			latitude = Double.valueOf(latiStr);
		
		Element contactOverlay = xmlElement.getChild("contact").getChild("overlay");
		// Only the contact overlay is passed for image URLs, not the whole element.
		parseImageUrls(contactOverlay);
		
		phone = contactOverlay.getChildText("phone");
		if(phone != null)
			phone = phone.replace("+", "00");
		mail = contactOverlay.getChildText("mail");
		
		Element address = contactOverlay.getChild("address");
		// Without an address child, all five address fields stay null.
		if(address != null)
		{
			addressStreet = address.getChildText("street");
			addressNumber = address.getChildText("houseNo");
			addressCity = address.getChildText("city");
			addressZip = address.getChildText("zip");
			addressCountry = address.getChildText("country");
		}
	}
}
