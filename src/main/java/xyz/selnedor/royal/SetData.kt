/*
 * Holds one member record: a membership value and a view value, matching the two columns SetMember
 * stores.
 */
package xyz.selnedor.royal

class SetData(var memberShip: String, var memberView: String)
