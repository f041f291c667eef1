package com.lorrofen.common.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class IMLog {
    /**
     * Serializes the given entry through its public getters with Jackson into one JSON string.
     */
    public String jsonToString(IMLog log) throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(log);
    }
}
