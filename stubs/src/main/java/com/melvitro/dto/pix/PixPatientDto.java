package com.melvitro.dto.pix;

import com.melvitro.dto.base.DtoBase;

import java.util.Date;

/**
 * Stand-in for the archive's PIX patient: the demographics of one patient in one domain.
 */
public class PixPatientDto extends DtoBase {

	private final String domainId, patId, familyName, givenName, birthDate, sex, maritalStatus, religion, race, country, state;
	private Date lastUpdateTime;

	/** The fields in this order: domain, id, family^given name, birth date, sex, marital status, religion, race, country, state. */
	public PixPatientDto(String[] f) {
		domainId = f[0];
		patId = f[1];
		String[] name = f[2] == null ? new String[1] : f[2].split("\\^", -1);
		familyName = name[0];
		givenName = name.length > 1 ? name[1] : null;
		birthDate = f[3];
		sex = f[4];
		maritalStatus = f[5];
		religion = f[6];
		race = f[7];
		country = f[8];
		state = f[9];
	}

	public String getDomainId() { return domainId; }

	public String getPatId() { return patId; }

	public String getFamilyName() { return familyName; }

	public String getGivenName() { return givenName; }

	public String getBirthDate() { return birthDate; }

	public String getSex() { return sex; }

	public String getMaritalStatus() { return maritalStatus; }

	public String getReligion() { return religion; }

	public String getRace() { return race; }

	public String getCountry() { return country; }

	public String getState() { return state; }

	public void setLastUpdtateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String toStringDto(boolean withIds, boolean withDemographics) {
		StringBuilder sb = new StringBuilder("PixPatientDto");
		if (withIds) {
			sb.append(" id:").append(patId).append(" domain:").append(domainId).append(" lastUpdate:").append(lastUpdateTime);
		}
		if (withDemographics) {
			sb.append(" name:").append(familyName).append('^').append(givenName).append(" birth:").append(birthDate)
					.append(" sex:").append(sex).append(" marital:").append(maritalStatus).append(" religion:").append(religion)
					.append(" race:").append(race).append(" country:").append(country).append(" state:").append(state);
		}
		return sb.toString();
	}
}
