package com.ralnoro.entities.edit.models.providers;

/**
 * The dynamic values provider set where no handler fits the query.
 */
public class ProviderNotFoundProvider {
}
