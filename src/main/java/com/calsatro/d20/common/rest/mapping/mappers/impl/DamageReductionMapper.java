/*
 * Converts a creature's damage reduction to and from a JSON object holding amount, andDR and a
 * qualities array of {name} objects. toJSON gives null when the template has no reduction, and
 * updateObjectWithJSON clears the reduction when it gets an empty node, so an absent reduction
 * goes out and comes back as absent. Quality names are matched against
 * CreatureAttackQualityList.QUALITIES, and the template is changed only after the whole object has
 * been read.
 */
package com.calsatro.d20.common.rest.mapping.mappers.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calsatro.d20.common.creature.CreatureDamageReduction;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.creature.attack.CreatureAttackQuality;
import com.calsatro.d20.common.rest.exceptions.IncorrectJSONException;
import com.calsatro.d20.common.rest.mapping.mappers.api.Mapper;
import com.calsatro.d20.common.rest.mapping.mappers.util.CreatureAttackQualityList;

import java.util.LinkedHashSet;

public class DamageReductionMapper implements Mapper {
	private ObjectMapper objectMapper;

	public DamageReductionMapper() {
		objectMapper = new ObjectMapper();
	}

	@Override public String getPropertyName() {
		return "damage_reduction";
	}

	@Override public JsonNode toJSON( CreatureTemplate creatureTemplate ) {
		CreatureDamageReduction reduction = creatureTemplate.getDamageReduction();
		// No reduction gives a null node, not an empty object.
		if( reduction != null ) {
			ObjectNode drNode = objectMapper.createObjectNode();

			drNode.put( "amount", reduction.getReductionAmount() );
			drNode.put( "andDR", reduction.getAndDR() );
			drNode.put( "qualities", mapQualities( reduction.getReductionQualities() ) );

			return drNode;
		}

		return null;
	}

	@Override public void updateObjectWithJSON( CreatureTemplate template, JsonNode data ) throws IncorrectJSONException {
		// An empty object {} has size 0, so sending it removes the reduction from the template.
		if( data.size() > 0 ) {
			CreatureDamageReduction reduction = new CreatureDamageReduction();

			if( !data.has( "amount" ) || !data.has( "qualities" ) )
				throw new IncorrectJSONException( "Damage reduction requires amount and qualities" );
			// asInt also reads numeric text, so "5" becomes 5, while text that is not a number
			// gives 0.
			reduction.setReductionAmount( data.get( "amount" ).asInt() );
			reduction.setAndDR( data.get( "andDR" ).asBoolean() );

			for( JsonNode quality : data.get( "qualities" ) ) {
				if( !quality.isObject() || !quality.has( "name" ) )
					throw new IncorrectJSONException( "Invalid damage reduction quality " + quality );
				reduction.addReductionQuality( parseQuality( (ObjectNode) quality ) );
			}
			// This runs only after every quality has parsed, so any exception above leaves the old
			// reduction in place.
			template.setDamageReduction( reduction );


		} else {
			template.setDamageReduction( null );
		}
	}

	/**
	 * Searches the list in order by declareName and returns the instance held in QUALITIES rather
	 * than a new object. A name with no match raises IncorrectJSONException.
	 */
	private CreatureAttackQuality parseQuality( ObjectNode qualityNode ) throws IncorrectJSONException {
		for( CreatureAttackQuality quality : CreatureAttackQualityList.QUALITIES )
			if( quality.declareName().equals( qualityNode.get( "name" ).asText() ) )
				return quality;
		throw new IncorrectJSONException( "Unknown quality " + qualityNode.get( "name" ).asText() );
	}

	private ArrayNode mapQualities( LinkedHashSet<CreatureAttackQuality> qualities ) {
		ArrayNode qualitiesNode = objectMapper.createArrayNode();
		for( CreatureAttackQuality quality : qualities ) {
			ObjectNode qualityNode = objectMapper.createObjectNode();
			qualityNode.put( "name", quality.declareName() );
			qualitiesNode.add( qualityNode );
		}

		return qualitiesNode;
	}
}
