package space.prireria.data.models

/**
 * These keys are camelCase, unlike the lowercase keys in the other enums.
 */
enum class OrganisationFieldKeys(val key: String) {
    COMPANY("company"),
    DEPARTMENT("department"),
    TITLE("title"),
    JOB_DESCRIPTION("jobDescription"),
    OFFICE_LOCATION("officeLocation")
}
