/*
 * Jackson type token for reading a JSON array as a List of EditActivity.GetProfile, keeping the
 * element type at runtime.
 */
package xyz.selnedor.royal

import com.fasterxml.jackson.core.type.TypeReference

class ProfileListTypeRef : TypeReference<List<EditActivity.GetProfile>>()
