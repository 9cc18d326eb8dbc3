/*
 * Holds one person's display names (organisation, job, labour relation, payroll and group) and
 * dates for person-range handling. Values enter only through the nested Builder. The Builder
 * writes straight into a single DTO instance, and build() then copies each non-null builder-set
 * name into dtoNameLangMap under a key spelled like its field. Outside the Builder, only the map
 * can be replaced.
 */
package kd.swc.hsas.common.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no public field setters, so a caller that needs names filled in must go through Builder.
 */
public class PersonRangeDTO {

	private String empNumber;
	// 国籍
	private String nationalityName;
	private String gender;

	// 婚姻状况
	private String marriageStatusName;

	// 公司
	private String companyName;
	// 行政组织
	private String adminorgName;

	// 入司日期
	private Date joinCompanyDate;
	private Date entryDate;
	private String enterpriseName;

	/** 是否主任职 */
	private Boolean isPrimary;
	/** 劳动关系类型 */
	private String laborrelTypeName;
	/** 劳动关系状态 */
	private String laborrelStatusName;
	/** 职务 */
	private String jobName;
	/** 职级 */
	private String jobLevelName;
	/** 职等 */
	private String jobGradeName;
	/** 算薪区域 */
	private String payrollregioName;
	/** 依附类型 */
	private String depcyTypeName;
	/** 薪资核算组 */
	private String payrollgroupName;
	/** 人员组 */
	private String empgroupName;
	/** 所属部门 */
	private String departmentName;
	// 岗位的Name
	private String positionName;
	// 所属法人
	private String lawentityName;
	// 方便多语言切换
	private Map<String, Object> dtoNameLangMap = new HashMap<>(16);

	public String getEmpNumber() {
		return empNumber;
	}

	public String getNationalityName() {
		return nationalityName;
	}

	public String getGender() {
		return gender;
	}

	public String getMarriageStatusName() {
		return marriageStatusName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getAdminorgName() {
		return adminorgName;
	}

	public Date getJoinCompanyDate() {
		return joinCompanyDate;
	}

	public Date getEntryDate() {
		return entryDate;
	}

	public String getEnterpriseName() {
		return enterpriseName;
	}

	/**
	 * Returns the wrapper Boolean, which is null unless set; unboxing it to boolean without a null
	 * check throws NullPointerException.
	 */
	public Boolean getPrimary() {
		return isPrimary;
	}

	public String getLaborrelTypeName() {
		return laborrelTypeName;
	}

	public String getLaborrelStatusName() {
		return laborrelStatusName;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobLevelName() {
		return jobLevelName;
	}

	public String getJobGradeName() {
		return jobGradeName;
	}

	public String getPayrollregioName() {
		return payrollregioName;
	}

	public String getDepcyTypeName() {
		return depcyTypeName;
	}

	public String getPayrollgroupName() {
		return payrollgroupName;
	}

	public String getEmpgroupName() {
		return empgroupName;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getPositionName() {
		return positionName;
	}

	public String getLawentityName() {
		return lawentityName;
	}

	/**
	 * Returns the live map, not a copy, so a caller's puts or removes change what this DTO holds.
	 */
	public Map<String, Object> getDtoNameLangMap() {
		return dtoNameLangMap;
	}

	/**
	 * Replaces the whole map, so entries that build() copied in are no longer visible through the
	 * getter.
	 */
	public void setDtoNameLangMap(Map<String, Object> dtoNameLangMap) {
		this.dtoNameLangMap = dtoNameLangMap;
	}

	/**
	 * Builds a PersonRangeDTO from display names. build() also puts every non-null name into the
	 * name map under its field name (for example "departmentName"), which is what person range
	 * rules are matched against.
	 */
	public static class Builder {

		/**
		 * Every setter and build() work on this one instance, so repeated build() calls return the
		 * same object, and setters called after build() still change it.
		 */
		private final PersonRangeDTO dto = new PersonRangeDTO();

		/**
		 * Each setter only assigns; a second call overwrites the first, and null is accepted,
		 * which leaves that name out of the map at build().
		 */
		public Builder setDepartmentName(String departmentName) {
			dto.departmentName = departmentName;
			return this;
		}

		public Builder setNationalityName(String nationalityName) {
			dto.nationalityName = nationalityName;
			return this;
		}

		public Builder setPositionName(String positionName) {
			dto.positionName = positionName;
			return this;
		}

		public Builder setCompanyName(String companyName) {
			dto.companyName = companyName;
			return this;
		}

		public Builder setAdminorgName(String adminorgName) {
			dto.adminorgName = adminorgName;
			return this;
		}

		public Builder setEnterpriseName(String enterpriseName) {
			dto.enterpriseName = enterpriseName;
			return this;
		}

		public Builder setLaborrelTypeName(String laborrelTypeName) {
			dto.laborrelTypeName = laborrelTypeName;
			return this;
		}

		public Builder setLaborrelStatusName(String laborrelStatusName) {
			dto.laborrelStatusName = laborrelStatusName;
			return this;
		}

		public Builder setJobName(String jobName) {
			dto.jobName = jobName;
			return this;
		}

		public Builder setPayrollgroupName(String payrollgroupName) {
			dto.payrollgroupName = payrollgroupName;
			return this;
		}

		public Builder setDepcyTypeName(String depcyTypeName) {
			dto.depcyTypeName = depcyTypeName;
			return this;
		}

		public Builder setEmpgroupName(String empgroupName) {
			dto.empgroupName = empgroupName;
			return this;
		}

		public Builder setLawentityName(String lawentityName) {
			dto.lawentityName = lawentityName;
			return this;
		}

		/**
		 * Keys match the field names exactly. For example, setDepartmentName("Sales") with nothing
		 * else set yields a map holding only "departmentName" -> "Sales". Entries are only added,
		 * never removed, so a second build() after setting a name back to null keeps the earlier
		 * entry.
		 */
		public PersonRangeDTO build() {
			putName("departmentName", dto.departmentName);
			putName("nationalityName", dto.nationalityName);
			putName("positionName", dto.positionName);
			putName("companyName", dto.companyName);
			putName("adminorgName", dto.adminorgName);
			putName("enterpriseName", dto.enterpriseName);
			putName("laborrelTypeName", dto.laborrelTypeName);
			putName("laborrelStatusName", dto.laborrelStatusName);
			putName("jobName", dto.jobName);
			putName("payrollgroupName", dto.payrollgroupName);
			putName("depcyTypeName", dto.depcyTypeName);
			putName("empgroupName", dto.empgroupName);
			putName("lawentityName", dto.lawentityName);
			// Returns the builder's own instance rather than a new one.
			return dto;
		}

		/**
		 * Only null is skipped, so an empty string is still stored as a key with an empty value.
		 */
		private void putName(String key, String name) {
			if (name != null) {
				dto.dtoNameLangMap.put(key, name);
			}
		}
	}
}
