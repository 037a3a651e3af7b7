package com.hp.mwlabs.as.services.jms;

/* synthetic */ class JMSProviderService$1 {
}
