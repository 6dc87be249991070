/*
 * Binds JSON lists to the nested ProfileActivity.GetProfile type during Jackson deserialization.
 */
package xyz.selnedor.royal

import com.fasterxml.jackson.core.type.TypeReference

class GetProfileListTypeReference : TypeReference<List<ProfileActivity.GetProfile>>()
