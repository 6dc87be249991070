/*
 * Jackson type token that lets a mapper read JSON as EditActivity.ExeUpdate.
 */
package xyz.selnedor.royal

import com.fasterxml.jackson.core.type.TypeReference

class ExeUpdateTypeRef : TypeReference<EditActivity.ExeUpdate>()
