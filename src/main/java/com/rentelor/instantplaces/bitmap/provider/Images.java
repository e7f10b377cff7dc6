/*
 * Holds two parallel URL arrays of one fixed length, each exposed to ImageWorker through its own
 * adapter that reads an entry by index and reports the array length. The adapters read the fields
 * on every call, so assigning a new array later changes what they return. Slots start as null
 * until the caller fills them.
 */
package com.rentelor.instantplaces.bitmap.provider;

import com.rentelor.instantplaces.bitmap.util.ImageWorker;

/**
 * A simple class wrapping arrays of image URLs and thumbnail URLs, exposed
 * to the ImageWorker through adapters.
 */
public class Images
	{

	public String[]							imageThumbUrls;

	public String[]							imageUrls;

	public final ImageWorker.ImageWorkerAdapter	imageWorkerUrlsAdapter			= new ImageWorker.ImageWorkerAdapter()
																	{

																		@Override
																		public Object getItem(int num)
																			{
																				return imageUrls[ num ];
																			}

																		@Override
																		public int getSize()
																			{
																				return imageUrls.length;
																			}
																	};

	public final ImageWorker.ImageWorkerAdapter	imageThumbWorkerUrlsAdapter	= new ImageWorker.ImageWorkerAdapter()
																	{

																		@Override
																		public Object getItem(int num)
																			{
																				return imageThumbUrls[ num ];
																			}

																		@Override
																		public int getSize()
																			{
																				return imageThumbUrls.length;
																			}
																	};

	/**
	 * Both arrays get the same length, so the two adapters report the same size; a negative
	 * maxImages throws NegativeArraySizeException.
	 */
	public Images(int maxImages)
		{
		imageThumbUrls = new String[maxImages];
		imageUrls = new String[maxImages];
		}

	}
