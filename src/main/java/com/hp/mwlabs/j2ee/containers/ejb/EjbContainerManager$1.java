package com.hp.mwlabs.j2ee.containers.ejb;
