package space.prireria.data.models

/**
 * Keys of more than one word are camelCase.
 */
enum class OrganisationFieldKeys(val key: String) {
    COMPANY("company"),
    DEPARTMENT("department"),
    TITLE("title"),
    JOB_DESCRIPTION("jobDescription"),
    OFFICE_LOCATION("officeLocation")
}
